/*
 * Describes an NFC tag using only what the Tag object and its tech accessors already hold, and
 * calls no connect or transceive. from() walks each supported tech in a fixed order and appends
 * labelled detail pairs. It also picks a display label, sums up each cached NDEF record for
 * display, and builds a matching JSON array. toJson() turns the stored fields into a single
 * "nfc.card" object. The records display list is not serialized; the JSON form is used instead.
 */
package com.aldelio.webview

import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gambaran apa pun yang bisa dibaca perangkat tentang sebuah kartu dari data
 * tag dan record NDEF yang sudah di-cache, tanpa membaca isi kartu.
 */
class CardInfo private constructor(
    val uid: String,
    val label: String,
    val details: List<Pair<String, String>>,
    val tech: List<String>,
    val records: List<Pair<String, String>>,
    private val ndefJson: JSONArray?,
    val time: Long = System.currentTimeMillis(),
) {
    /**
     * Details become JSON object keys, so a repeated key would keep only its last value. The keys
     * appended in from() are distinct.
     */
    fun toJson(): String {
        val obj = JSONObject()
            .put("type", "nfc.card")
            .put("uid", uid)
            .put("label", label)
            .put("tech", JSONArray(tech))
            .put("details", JSONObject().apply { details.forEach { put(it.first, it.second) } })
        // The "ndef" key is left out entirely, rather than set to null, when there was no Ndef
        // tech or no cached message.
        if (ndefJson != null) obj.put("ndef", ndefJson)
        return obj.toString()
    }

    companion object {
        fun from(tag: Tag): CardInfo {
            // A null id becomes an empty array, so the UID detail shows "-", the decimal forms are
            // skipped, and the uid field is "".
            val uid = tag.id ?: ByteArray(0)
            // Trims fully qualified class names, for example "android.nfc.tech.NfcA" becomes
            // "NfcA", which is the form label() matches against.
            val tech = tag.techList.map { it.substringAfterLast('.') }
            val details = ArrayList<Pair<String, String>>()

            details += "UID" to "${hex(uid, ":").ifEmpty { "-" }} (${uid.size} byte)"
            // BigInteger(1, ...) reads the bytes as unsigned big-endian. For bytes 04 A1 that
            // gives 1185, and reversed (A1 04) it gives 41220.
            if (uid.isNotEmpty() && uid.size <= 10) {
                details += "UID desimal" to BigInteger(1, uid).toString()
                details += "UID desimal (dibalik)" to BigInteger(1, uid.reversedArray()).toString()
            }

            // ATQA + SAK; SAK juga dipakai label() untuk menebak jenis kartu.
            var sak: Int? = null
            NfcA.get(tag)?.let { a ->
                sak = a.sak.toInt() and 0xff
                details += "ATQA" to hex(a.atqa)
                details += "SAK" to "%02X".format(sak)
            }
            NfcB.get(tag)?.let { b ->
                details += "Application data" to hex(b.applicationData)
                details += "Protocol info" to hex(b.protocolInfo)
            }
            NfcF.get(tag)?.let { f ->
                details += "FeliCa manufacturer (PMm)" to hex(f.manufacturer)
                details += "FeliCa system code" to hex(f.systemCode)
            }
            NfcV.get(tag)?.let { v ->
                details += "DSFID" to "%02X".format(v.dsfId)
                details += "Response flags" to "%02X".format(v.responseFlags)
            }
            IsoDep.get(tag)?.let { iso ->
                val hist = iso.historicalBytes ?: iso.hiLayerResponse
                if (hist != null && hist.isNotEmpty()) {
                    details += (if (iso.historicalBytes != null) "Historical bytes" else "Hi-layer response") to hex(hist)
                }
                details += "Isi kartu" to "tidak dibaca (kartu bank / e-money / identitas)"
            }

            MifareClassic.get(tag)?.let { m ->
                details += "Ukuran" to "${m.size} byte, ${m.sectorCount} sektor, ${m.blockCount} blok"
            }
            MifareUltralight.get(tag)?.let { u ->
                details += "Ultralight" to when (u.type) {
                    MifareUltralight.TYPE_ULTRALIGHT_C -> "Ultralight C"
                    MifareUltralight.TYPE_ULTRALIGHT -> "Ultralight / NTAG"
                    else -> "tidak diketahui"
                }
            }

            val ndef = Ndef.get(tag)
            // The cached message can be null, in which case the record count shows 0 and ndefJson
            // stays null.
            val msg: NdefMessage? = ndef?.cachedNdefMessage
            if (ndef != null) {
                details += "NDEF" to "${ndef.type.substringAfterLast('.')}, maks ${ndef.maxSize} byte" +
                    (if (ndef.isWritable) ", bisa ditulis" else ", hanya baca") +
                    ", ${msg?.records?.size ?: 0} record"
            }

            // Record NDEF dari cache: ringkasan untuk tampilan dan bentuk JSON
            // untuk toJson().
            val records = ArrayList<Pair<String, String>>()
            // Each record adds one display pair and one JSON object in the same order. toUri() is
            // tried first, so any record that converts to a URI is reported as a Link.
            val ndefJson = msg?.records?.map { r ->
                val uri = r.toUri()
                when {
                    uri != null -> {
                        records += "Link" to uri.toString()
                        JSONObject().put("uri", uri.toString())
                    }
                    r.tnf == NdefRecord.TNF_WELL_KNOWN && r.type.contentEquals(NdefRecord.RTD_TEXT) -> {
                        val text = ndefText(r.payload)
                        records += "Teks" to text
                        JSONObject().put("text", text)
                    }
                    else -> {
                        val mime = r.toMimeType() ?: ""
                        // Only the first 256 payload bytes are kept, so the hex is at most 512
                        // characters.
                        val h = hex(r.payload.take(256).toByteArray())
                        records += ("Data" + (if (mime.isNotEmpty()) " ($mime)" else "")) to h
                        JSONObject().put("mime", mime).put("hex", h)
                    }
                }
            }?.let { JSONArray(it) }

            // The uid field has no separators, while the UID detail uses colons.
            return CardInfo(hex(uid), label(tech, sak, tag), details, tech, records, ndefJson)
        }

        /**
         * Branch order matters: tech names win over SAK. With tech [NfcA, IsoDep] the ISO-DEP
         * label is chosen whatever the SAK is, while [NfcA] with SAK 0x08 gives "MIFARE Classic
         * 1K".
         */
        private fun label(tech: List<String>, sak: Int?, tag: Tag): String = when {
            "MifareClassic" in tech -> {
                val size = MifareClassic.get(tag)?.size
                ("MIFARE Classic " + when (size) {
                    320 -> "Mini"
                    1024 -> "1K"
                    2048 -> "2K"
                    4096 -> "4K"
                    else -> ""
                }).trim()
            }
            "MifareUltralight" in tech -> "MIFARE Ultralight / NTAG"
            "IsoDep" in tech -> "Kartu ISO-DEP (bank, e-money, e-KTP, ...)"
            "NfcF" in tech -> "FeliCa"
            "NfcV" in tech -> "ISO 15693 (NFC-V)"
            sak == 0x08 -> "MIFARE Classic 1K"
            sak == 0x18 -> "MIFARE Classic 4K"
            sak == 0x09 -> "MIFARE Classic Mini"
            sak == 0x00 -> "MIFARE Ultralight / NTAG"
            "NfcB" in tech -> "ISO 14443-B"
            "NfcA" in tech -> "ISO 14443-A"
            else -> "Kartu NFC"
        }

        /** Payload record Text Well-Known: byte status, bahasa, lalu teks. */
        private fun ndefText(payload: ByteArray): String {
            if (payload.isEmpty()) return ""
            val status = payload[0].toInt()
            // The low six bits give the language-code length, and bit 7 selects UTF-16. For
            // example, status 0x02 followed by "enHi" gives start 3 and the text "Hi".
            val langLen = status and 0x3F
            // toInt() sign-extends, but bit 7 stays set, so the 0x80 test still works for negative
            // bytes.
            val utf16 = status and 0x80 != 0
            val start = 1 + langLen
            // A language length larger than the payload returns "" instead of throwing.
            if (start > payload.size) return ""
            return String(payload, start, payload.size - start,
                if (utf16) Charsets.UTF_16 else Charsets.UTF_8)
        }

        private fun hex(bytes: ByteArray, sep: String = ""): String =
            bytes.joinToString(sep) { "%02X".format(it) }
    }
}
