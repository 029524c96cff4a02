/*
 * Turns a positive Long into Indonesian words by cutting it into three-digit groups from the low
 * end. Each group is named by hundreds and put in front of the words so far, together with its
 * scale word. Groups equal to zero are skipped, and a lone one in the thousands group becomes
 * "seribu".
 */
package com.aldelio.webview

/** Angka dalam kata-kata Bahasa Indonesia, mis. 1.234 -> "seribu dua ratus tiga puluh empat". */
object Terbilang {

    private val DIGITS = listOf("", "satu", "dua", "tiga", "empat", "lima", "enam", "tujuh", "delapan", "sembilan")
    private val SCALES = listOf("", "ribu", "juta", "miliar", "triliun", "kuadriliun", "kuintiliun")

    /** Words for a positive [amount]; groups of three zero digits are left out. */
    fun of(amount: Long): String {
        val words = ArrayList<String>()
        var rest = amount
        var scale = 0
        // Zero or a negative amount skips the loop and yields an empty string. Example: for 1005
        // the groups are 5 ("lima") and then 1 at scale 1 ("seribu"), giving "seribu lima".
        while (rest > 0) {
            val group = (rest % 1000).toInt()
            when {
                group == 0 -> {}
                // Only the thousands place takes the se- form, so 1,000,000 stays "satu juta".
                group == 1 && scale == 1 -> words.add(0, "seribu")
                else -> words.add(0, "${hundreds(group)} ${SCALES[scale]}".trim())
            }
            rest /= 1000
            scale++
        }
        return words.joinToString(" ")
    }

    private fun hundreds(n: Int): String {
        val h = n / 100
        val r = n % 100
        val head = when (h) {
            0 -> ""
            1 -> "seratus"
            else -> "${DIGITS[h]} ratus"
        }
        val tail = when {
            r == 10 -> "sepuluh"
            r == 11 -> "sebelas"
            r in 12..19 -> "${DIGITS[r - 10]} belas"
            // When the ones digit is 0 this leaves a trailing space, which the trim on return
            // removes; for example 250 gives "dua ratus lima puluh".
            r >= 20 -> "${DIGITS[r / 10]} puluh ${DIGITS[r % 10]}"
            else -> DIGITS[r]
        }
        return "$head $tail".trim()
    }
}
