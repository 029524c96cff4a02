package com.aldelio.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.provider.Settings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

/**
 * Native ⇄ webpage communication bridge, exposed to the page as `window.AldeLioApp`.
 *
 * Uses `androidx.webkit.WebMessageListener` instead of `addJavascriptInterface`.
 * Messages are JSON strings in both directions. The listener is only installed when
 * the device's WebView supports it, and only main-frame messages are handled.
 *
 * Page requests:
 *   - { type: "payment", amount }           announce the received amount
 *   - { type: "sound", name }               play a sound ("brand" plays the brand jingle)
 *   - { type: "speak", text, brand }        speak up to 300 characters of text
 *   - { type: "nfc.listen" }                claim the NFC reader and stream tag payloads back
 *   - { type: "nfc.stop" }                  release the NFC reader
 *   - { type: "nfc.settings" }              open Android NFC settings
 *   - { type: "hello" }                     -> { type: "hello", app, nfc, listening, voice }
 */
class NativeBridge(
    private val activity: Activity,
    private val webView: WebView,
) : NfcAdapter.ReaderCallback {

    companion object {
        const val JS_NAME = "AldeLioApp"

        // Only accept messages from shop-myads origins.
        val ALLOWED_ORIGINS = setOf(
            "https://shop-myads.com",
            "https://*.shop-myads.com",
        )
    }

    private val nfc = NfcAdapter.getDefaultAdapter(activity)
    private val sounds = Sounds()
    private val announcer = Announcer(activity, sounds)

    /** Reply channel to the page listening for NFC tags, or null when none is. */
    private var listener: JavaScriptReplyProxy? = null

    private var resumed = false
    private var readerOn = false

    /** Install the JS -> native message listener (no-op without WEB_MESSAGE_LISTENER). */
    @SuppressLint("RequiresFeature")
    fun install() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            webView,
            JS_NAME,
            ALLOWED_ORIGINS,
        ) { _, message, _, isMainFrame, replyProxy ->
            val data = message.data ?: return@addWebMessageListener
            // Messages from subframes are dropped, even when they come from an allowed origin.
            if (isMainFrame) handle(data, replyProxy)
        }
    }

    private fun handle(raw: String, replyProxy: JavaScriptReplyProxy) {
        val msg = try {
            JSONObject(raw)
        } catch (_: JSONException) {
            // Malformed JSON and unknown types are ignored, and nothing is sent back.
            return
        }
        when (msg.optString("type")) {
            "hello" -> replyProxy.postMessage(statusPayload("hello"))
            "nfc.listen" -> {
                // The page that asked most recently takes over the tag stream from any earlier
                // page.
                listener = replyProxy
                updateReader()
                // Sent after updateReader, so "listening" shows whether the reader really came on.
                // It stays false while paused or while NFC is off.
                replyProxy.postMessage(statusPayload("nfc.status"))
            }
            "nfc.stop" -> {
                listener = null
                updateReader()
            }
            "nfc.settings" -> openNfcSettings()
            "sound" -> playSound(msg.optString("name", "success"))
            "speak" -> msg.optString("text").takeIf { it.isNotBlank() }?.let {
                speak(it.take(300), msg.optBoolean("brand", true))
            }
            "payment" -> paymentReceived(rupiah(msg.opt("amount")))
        }
    }

    private fun statusPayload(type: String): String = JSONObject()
        .put("type", type)
        .put("app", appVersion())
        .put("nfc", nfcState())
        .put("listening", readerOn)
        .put("voice", announcer.voiceStatus())
        .toString()

    /**
     * Parses an amount given as a number or a string. Strings in dotted thousands form
     * ("1.234.000") are read as whole numbers; non-finite values give null.
     */
    private fun rupiah(value: Any?): Long? {
        if (value is Number) {
            // NaN and the infinities fail this comparison, so they give null.
            val d = value.toDouble().takeIf { abs(it) <= Double.MAX_VALUE }
            return if (d != null) Math.round(d) else null
        }
        if (value is String) {
            val s = value.trim()
            // Needs at least one dot and groups of exactly three digits, so "12.345" gives 12345
            // while "1.5" gives 2 from the decimal path below. Negative numbers only reach the
            // decimal path.
            if (Regex("^\\d{1,3}(\\.\\d{3})+$").matches(s)) {
                return s.replace(".", "").toLongOrNull()
            }
            val d = s.toDoubleOrNull()?.takeIf { abs(it) <= Double.MAX_VALUE }
            // Math.round clamps values outside the Long range to Long.MIN_VALUE or Long.MAX_VALUE.
            if (d != null) return Math.round(d)
        }
        return null
    }

    private fun appVersion(): String {
        val versionName = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (_: Exception) {
            return ""
        }
        return versionName ?: ""
    }

    /** "none" | "off" | "on" */
    fun nfcState(): String = when {
        nfc == null -> "none"
        !nfc.isEnabled -> "off"
        else -> "on"
    }

    /** TTS status as reported by the announcer. */
    fun voiceState(): String = announcer.voiceStatus()

    fun playSound(name: String) {
        if (name == "brand") announcer.playBrand() else sounds.play(name)
    }

    fun paymentReceived(amount: Long?) = announcer.paymentReceived(amount)

    fun speak(text: String, withBrand: Boolean) {
        announcer.speak(text.take(300), withBrand)
    }

    fun openNfcSettings() {
        try {
            activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        } catch (_: Exception) {
            // Used when no activity handles the NFC settings screen.
            activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    /** Claim (non-null) / release (null) the NFC reader for native card scanning. */
    var nativeCardListener: ((CardInfo) -> Unit)? = null
        set(value) {
            field = value
            // Setting the listener turns reader mode on or off at once.
            updateReader()
        }

    fun onResume() {
        resumed = true
        updateReader()
    }

    fun onPause() {
        // forceOff is needed here because resumed is still true at this point.
        updateReader(forceOff = true)
        resumed = false
    }

    /** A new page drops the previous page's NFC listener. */
    fun onPageStarted() {
        listener = null
        updateReader()
    }

    fun release() {
        announcer.release()
        sounds.release()
    }

    /** Enable reader mode exactly while someone is listening, the adapter is on, and we're resumed. */
    fun updateReader(forceOff: Boolean = false) {
        nfc ?: return
        // The adapter is re-checked on every call, so a reader turned off in system settings is
        // not enabled again until NFC is back on.
        val wanted = !forceOff && resumed && (listener != null || nativeCardListener != null) && nfc.isEnabled
        // Returning when nothing changes avoids enabling or disabling reader mode twice in a row.
        if (wanted == readerOn) return
        try {
            if (wanted) {
                // Platform sounds are turned off so that the "beep" in onTagDiscovered is the only
                // feedback. Tag presence is checked every 250 ms.
                nfc.enableReaderMode(
                    activity,
                    this,
                    NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NFC_F or
                        NfcAdapter.FLAG_READER_NFC_V or
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250) },
                )
            } else {
                nfc.disableReaderMode(activity)
            }
            readerOn = wanted
        } catch (_: IllegalStateException) {
            // Activity not in a state allowing reader mode changes.
            readerOn = false
        }
    }

    // ---- NfcAdapter.ReaderCallback (background binder thread) ----

    override fun onTagDiscovered(tag: Tag) {
        val info = CardInfo.from(tag)
        // Tags arrive on a binder thread. Both listener fields are read on the UI thread, which is
        // also where they are set.
        activity.runOnUiThread {
            val native = nativeCardListener
            val page = listener
            if (native != null || page != null) {
                sounds.play("beep") // feedback tick
                // A native listener takes the tag first. The page only receives tags when no
                // native listener is set.
                if (native != null) native(info) else page?.postMessage(info.toJson())
            }
        }
    }
}
