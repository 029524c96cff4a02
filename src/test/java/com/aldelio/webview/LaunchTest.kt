/*
 * Checks that launch loads the start URL with JavaScript on and registers the bridge's message
 * listener for exactly NativeBridge.ALLOWED_ORIGINS. It also checks the app name and the launcher
 * icon.
 */
package com.aldelio.webview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : PageTest() {

    @Test
    fun startsTheShopPageWithTheBridgeInstalled() {
        assertEquals("https://shop-myads.com", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(NativeBridge.ALLOWED_ORIGINS, allowedOrigins)
        assertEquals("AldeLio", activity.getString(R.string.app_name))
        assertEquals(R.mipmap.ic_launcher, activity.applicationInfo.icon)
    }
}
