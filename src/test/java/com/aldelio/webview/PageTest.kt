package com.aldelio.webview

import android.content.pm.PackageManager
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Locale
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.MockedStatic
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.mockingDetails
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Launches MainActivity with NFC hardware present and does the device WebView's part, which has no
 * provider under Robolectric: it reports the message listener as supported, keeps the listener that
 * NativeBridge registers, and hands it the page's messages.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PageTest {

    private lateinit var feature: MockedStatic<WebViewFeature>
    private lateinit var compat: MockedStatic<WebViewCompat>
    lateinit var controller: ActivityController<MainActivity>
    lateinit var listener: WebViewCompat.WebMessageListener
    var allowedOrigins: Set<String>? = null

    val activity get() = controller.get()

    @Before
    fun launch() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC, true)
        feature = mockStatic(WebViewFeature::class.java)
        compat = mockStatic(WebViewCompat::class.java)
        feature.`when`<Boolean> { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }.thenReturn(true)
        compat.`when`<Unit> { WebViewCompat.addWebMessageListener(any(), eq(NativeBridge.JS_NAME), any(), any()) }
            .then {
                allowedOrigins = it.getArgument(2)
                listener = it.getArgument(3)
                null
            }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() {
        feature.close()
        compat.close()
    }

    val webView: WebView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** Posts [json] as the page would; the returned proxy holds what was sent back to it. */
    fun post(json: String, mainFrame: Boolean = true): JavaScriptReplyProxy {
        val reply = mock(JavaScriptReplyProxy::class.java)
        listener.onPostMessage(webView, WebMessageCompat(json), Uri.parse(MainActivity.START_URL), mainFrame, reply)
        return reply
    }

    fun replies(reply: JavaScriptReplyProxy): List<String> =
        mockingDetails(reply).invocations.map { it.arguments[0] as String }

    /** The TTS engine finishing its start, with or without Indonesian. */
    fun voiceReady(indonesian: Boolean = true) {
        if (indonesian) ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("id-ID"))
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun tts(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
}
