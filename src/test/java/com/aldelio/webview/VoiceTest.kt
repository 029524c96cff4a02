/*
 * Checks the voice and tone feedback the bridge gives for page messages. This covers payment
 * announcements worded through Terbilang, speak with its length cap, sound names, the hello
 * status, and the fallbacks when Indonesian or any speech engine is missing. Most tests first call
 * voiceReady so the TTS shadow reports success. Spoken lines are read from the shadow's list and
 * tones from ShadowToneGenerator. Terbilang's output is also pinned for edge values.
 */
package com.aldelio.webview

import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToneGenerator

class VoiceTest : PageTest() {

    /**
     * Tone types in the order they were played.
     */
    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    /**
     * Sends hello and parses its single reply.
     */
    private fun hello() = JSONObject(replies(post("""{"type":"hello"}""")).single())

    @Test
    fun paymentIsAnnouncedInWords() {
        voiceReady()
        post("""{"type":"payment","amount":25000}""")
        // A dotted string amount is read as 1234000, while a non-numeric or missing amount falls
        // back to the wording without a number.
        post("""{"type":"payment","amount":"1.234.000"}""")
        post("""{"type":"payment","amount":"abc"}""")
        post("""{"type":"payment"}""")
        assertEquals(
            listOf(
                "Selamat, anda berhasil membayar dua puluh lima ribu rupiah. Dari Sinyalku.",
                "Selamat, anda berhasil membayar satu juta dua ratus tiga puluh empat ribu rupiah. Dari Sinyalku.",
                "Selamat, pembayaran anda berhasil. Dari Sinyalku.",
                "Selamat, pembayaran anda berhasil. Dari Sinyalku.",
            ),
            tts().spokenTextList,
        )
    }

    @Test
    fun speakTakesThe300FirstCharactersAndIgnoresBlankText() {
        voiceReady()
        // Sends 301 characters; only the first 300 are spoken, which are the 299 a's plus "b".
        post(JSONObject().put("type", "speak").put("text", "a".repeat(299) + "bc").toString())
        // Text that is only whitespace is not spoken at all, even with brand turned off.
        post("""{"type":"speak","text":"   ","brand":false}""")
        assertEquals(listOf("a".repeat(299) + "b"), tts().spokenTextList)
    }

    @Test
    fun soundsPlayTonesAndTheBrandLineIsSpokenWithoutAClip() {
        voiceReady()
        post("""{"type":"sound","name":"success"}""")
        post("""{"type":"sound","name":"beep"}""")
        // "brand" speaks the brand line through TTS and plays no tone.
        post("""{"type":"sound","name":"brand"}""")
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_BEEP), tones())
        assertEquals(listOf("Dari Sinyalku."), tts().spokenTextList)
    }

    @Test
    fun helloReportsAppNfcReaderAndVoice() {
        val status = hello()
        assertEquals("hello", status.getString("type"))
        assertEquals("1.0", status.getString("app"))
        assertEquals("off", status.getString("nfc"))
        assertEquals(false, status.getBoolean("listening"))
        // Before the TTS init callback the voice is "starting"; after success with Indonesian
        // available it is "id".
        assertEquals("starting", status.getString("voice"))
        voiceReady()
        assertEquals("id", hello().getString("voice"))
    }

    @Test
    fun withoutIndonesianTheSuccessToneStandsInForSpeech() {
        voiceReady(indonesian = false)
        // Without Indonesian the payment plays the success tone and nothing is spoken, and hello
        // reports "none".
        post("""{"type":"payment","amount":5}""")
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), tones())
        assertTrue(tts().spokenTextList.isEmpty())
        assertEquals("none", hello().getString("voice"))
    }

    /** The platform's own TextToSpeech, which finds no engine here and reports it inside its constructor. */
    @Implements(TextToSpeech::class)
    class NoEngine

    @Test
    @Config(shadows = [NoEngine::class])
    fun withNoSpeechEngineTheSuccessToneStandsInForSpeech() {
        // The real constructor fails inside itself, so voiceReady is never called, yet the payment
        // still plays the success tone.
        post("""{"type":"payment","amount":5}""")
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), tones())
        assertEquals("none", hello().getString("voice"))
    }

    @Test
    fun linesAskedForBeforeTheVoiceIsReadyAreSpokenOnceItIs() {
        // A line asked for before init is held and then spoken once voiceReady fires.
        post("""{"type":"speak","text":"Halo"}""")
        assertTrue(tts().spokenTextList.isEmpty())
        voiceReady()
        assertEquals(listOf("Halo"), tts().spokenTextList)
    }

    @Test
    fun malformedUnknownAndSubframeMessagesAreIgnored() {
        voiceReady()
        // Malformed JSON, an unknown type and any message from a subframe get no reply, and a
        // speak from a subframe is not spoken.
        val replies = listOf(post("{not json"), post("""{"type":"reboot"}"""), post("""{"type":"hello"}""", mainFrame = false))
        post("""{"type":"speak","text":"Halo"}""", mainFrame = false)
        assertTrue(replies.all { replies(it).isEmpty() })
        assertTrue(tts().spokenTextList.isEmpty())
    }

    @Test
    fun terbilangRules() {
        // Covers the teens, round tens, "seribu" against "satu juta", and skipped zero groups such
        // as 1,000,100. It also covers Long.MAX_VALUE, which reaches the kuintiliun scale.
        mapOf(
            1L to "satu", 10L to "sepuluh", 11L to "sebelas", 12L to "dua belas", 19L to "sembilan belas",
            20L to "dua puluh", 21L to "dua puluh satu", 100L to "seratus", 115L to "seratus lima belas",
            250L to "dua ratus lima puluh", 1000L to "seribu", 1005L to "seribu lima", 2000L to "dua ribu",
            11_000L to "sebelas ribu", 101_000L to "seratus satu ribu", 1_000_100L to "satu juta seratus",
            3_000_000_000L to "tiga miliar", 1_000_000_000_000L to "satu triliun",
            1_000_000_000_000_000L to "satu kuadriliun",
            Long.MAX_VALUE to "sembilan kuintiliun dua ratus dua puluh tiga kuadriliun tiga ratus tujuh puluh dua " +
                "triliun tiga puluh enam miliar delapan ratus lima puluh empat juta tujuh ratus tujuh puluh lima " +
                "ribu delapan ratus tujuh",
        ).forEach { (n, words) -> assertEquals("$n", words, Terbilang.of(n)) }
    }
}
