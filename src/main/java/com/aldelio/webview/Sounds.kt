package com.aldelio.webview

import android.media.AudioManager
import android.media.ToneGenerator

/** Short feedback tones, on the music stream that the spoken lines use too. */
class Sounds {

    private val tones = ToneGenerator(AudioManager.STREAM_MUSIC, 80)

    /** "success" and "beep" each play their own tone; other names play nothing. */
    fun play(name: String) {
        when (name) {
            "success" -> tones.startTone(ToneGenerator.TONE_PROP_ACK, 400)
            "beep" -> tones.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        }
    }

    fun release() = tones.release()
}
