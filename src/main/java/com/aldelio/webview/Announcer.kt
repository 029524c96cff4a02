package com.aldelio.webview

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * Suara HP.
 *
 * Dua lapis:
 *  - Teks (voice, id-ID) via TTS bawaan HP.
 *  - Klip brand (raw/brand_sound) diputar SETELAH TTS selesai untuk ucapan
 *    jenis "brand". Diurutkan lewat utterance progress listener.
 *
 * Kalau TTS tidak bisa dipakai, bunyi "success" tetap diputar dan brand file
 * tetap diputar untuk ucapan jenis "brand".
 */
class Announcer(context: Context, private val sounds: Sounds) : TextToSpeech.OnInitListener {

    private val appContext = context.applicationContext
    private val pending = ArrayList<Pair<String, String>>()
    private var state = State.STARTING
    private var next = 0
    private val tts: TextToSpeech = TextToSpeech(appContext, this)

    private companion object {
        const val BRAND_LINE = "Dari Sinyalku."

        // jenis ucapan yang diikuti klip brand setelah selesai
        const val WITH_BRAND = "brand"
    }

    private val brandRaw: Int by lazy {
        appContext.resources.getIdentifier("brand_sound", "raw", appContext.packageName)
    }

    override fun onInit(status: Int) {
        // This is the default until Indonesian is confirmed, so a failed init or missing language
        // data leaves the no-voice fallback in place.
        state = State.NO_VOICE
        if (status == TextToSpeech.SUCCESS) {
            val lang = tts.setLanguage(Locale.forLanguageTag("id-ID"))
            if (lang != TextToSpeech.LANG_MISSING_DATA && lang != TextToSpeech.LANG_NOT_SUPPORTED) {
                state = State.READY
                tts.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                tts.setSpeechRate(0.95f)
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String) {}
                    override fun onDone(utteranceId: String) {
                        // The brand clip starts only after the speech ends, so the two never
                        // overlap.
                        if (utteranceId.startsWith(WITH_BRAND)) playBrandFile()
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String) {
                        // A failed utterance still plays the clip, so brand lines keep their sound
                        // when speech breaks.
                        if (utteranceId.startsWith(WITH_BRAND)) playBrandFile()
                    }
                })
            }
        }
        // State is final before this replay, so calls queued while STARTING are spoken now, or
        // fall back to the sound. Setting state later would make say() queue them again.
        for ((kind, text) in pending) say(text, kind)
        pending.clear()
    }

    /** "starting" selama TTS belum siap, "id" kalau TTS + Bahasa Indonesia siap,
     *  selain itu "none". */
    fun voiceStatus(): String = when (state) {
        State.STARTING -> "starting"
        State.READY -> "id"
        State.NO_VOICE -> "none"
    }

    /** Pembayaran masuk; dibacakan "Selamat, anda berhasil membayar <terbilang>
     *  rupiah." bila nominal diketahui, selain itu "Selamat, pembayaran anda
     *  berhasil.". Kalimat brand ditambahkan bila tidak ada brand file. */
    fun paymentReceived(amount: Long?) {
        // The brand sentence is spoken only when no raw resource named brand_sound exists
        // (getIdentifier gives 0). Otherwise the clip plays after the speech.
        val brand = if (brandRaw == 0) " $BRAND_LINE" else ""
        if (amount != null && amount > 0) {
            speak("Selamat, anda berhasil membayar ${Terbilang.of(amount)} rupiah.$brand")
        } else {
            speak("Selamat, pembayaran anda berhasil.$brand")
        }
    }

    /** Ucapkan teks; brand diputar setelah selesai kalau brand file ada.
     *  [withBrand] = false untuk kalimat tanpa brand. */
    fun speak(text: String, withBrand: Boolean = true) {
        say(text, if (withBrand) WITH_BRAND else "plain")
    }

    /** Putar brand file; kalau tidak bisa, ucapkan kalimat brand. */
    fun playBrand() {
        if (!playBrandFile()) say(BRAND_LINE, "plain")
    }

    private fun say(text: String, kind: String) {
        when (state) {
            State.STARTING -> pending += kind to text
            // Ids look like "brand-3". The listener only checks the prefix, so the counter just
            // keeps ids distinct. QUEUE_ADD lets each line wait for the previous one instead of
            // cutting it off.
            State.READY -> tts.speak(text, TextToSpeech.QUEUE_ADD, null, "$kind-${next++}")
            State.NO_VOICE -> {
                // no voice available — sound stands in; brand file still plays
                sounds.play("success")
                if (kind == WITH_BRAND) playBrandFile()
            }
        }
    }

    /** Play the brand audio clip. True if one was started. */
    private fun playBrandFile(): Boolean {
        if (brandRaw == 0) return false
        val player = MediaPlayer.create(
            appContext,
            brandRaw,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
            AudioManager.AUDIO_SESSION_ID_GENERATE,
        ) ?: return false
        // No player is kept in a field, so each one frees itself when its clip ends.
        player.setOnCompletionListener { it.release() }
        player.start()
        return true
    }

    fun release() {
        tts.stop()
        tts.shutdown()
    }

    private enum class State { STARTING, READY, NO_VOICE }
}
