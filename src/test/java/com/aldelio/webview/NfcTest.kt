/*
 * Drives the bridge's NFC path through Robolectric's NFC adapter shadow. The page posts nfc.*
 * messages, mock tags are dispatched, and tests count beep tones and read the replies recorded on
 * each reply proxy. Card JSON goes to the page that called nfc.listen, and stop, pause, a new page
 * start or a native listener change where tags go. CardInfo's labels, UID details and NDEF
 * decoding are also pinned here.
 */
package com.aldelio.webview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.ToneGenerator
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

class NfcTest : PageTest() {

    /**
     * A getter, so each use looks up the adapter of the current activity.
     */
    private val adapter get() = shadowOf(NfcAdapter.getDefaultAdapter(activity))

    /**
     * The tech list and the per-tech extras are built in parallel from the given (tech, extras)
     * pairs.
     */
    private fun tag(id: ByteArray, vararg techs: Pair<Int, Bundle>): Tag =
        Tag.createMockTag(id, techs.map { it.first }.toIntArray(), techs.map { it.second }.toTypedArray(), 0L)

    /**
     * Each extra goes into the Bundle by its runtime type; anything that is not an Int, Short or
     * ByteArray, including null, is cast to NdefMessage?.
     */
    private fun tech(tech: Int, vararg extras: Pair<String, Any?>) = tech to Bundle().apply {
        extras.forEach { (key, value) ->
            when (value) {
                is Int -> putInt(key, value)
                is Short -> putShort(key, value)
                is ByteArray -> putByteArray(key, value)
                else -> putParcelable(key, value as NdefMessage?)
            }
        }
    }

    /**
     * The SAK is stored as a Short next to a fixed ATQA; cardInfoRules varies the SAK to get the
     * different MIFARE labels.
     */
    private fun nfcA(sak: Int) = tech(TagTechnology.NFC_A, NfcA.EXTRA_SAK to sak.toShort(), NfcA.EXTRA_ATQA to byteArrayOf(0x44, 0))

    /**
     * An NDEF Type 2 read-write tag that holds msg, or holds no message when msg is null.
     */
    private fun ndef(msg: NdefMessage?) = tech(
        TagTechnology.NDEF, Ndef.EXTRA_NDEF_MSG to msg, Ndef.EXTRA_NDEF_MAXLENGTH to 137,
        Ndef.EXTRA_NDEF_CARDSTATE to Ndef.NDEF_MODE_READ_WRITE, Ndef.EXTRA_NDEF_TYPE to Ndef.TYPE_2,
    )

    /**
     * A tag with a 3-byte UID, NFC-A with SAK 0 and NDEF holding a URI and an English text record;
     * most tests dispatch this one.
     */
    private val card = tag(
        byteArrayOf(4, 0x12, 0x34), nfcA(0x00),
        ndef(NdefMessage(NdefRecord.createUri("https://shop-myads.com/k"), NdefRecord.createTextRecord("en", "Halo"))),
    )

    /**
     * Counts only beep tones, so success tones played elsewhere do not change the number.
     */
    private fun beeps() = ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_BEEP }

    private fun listen() = post("""{"type":"nfc.listen"}""")

    @Test
    fun listenRepliesWhetherTheReaderCameOn() {
        // With the adapter still disabled, listen gets one reply that has listening set to false.
        assertFalse(JSONObject(replies(listen()).single()).getBoolean("listening"))
        adapter.setEnabled(true)
        val status = JSONObject(replies(listen()).single())
        assertEquals("nfc.status", status.getString("type"))
        assertEquals("on", status.getString("nfc"))
        assertTrue(status.getBoolean("listening"))
        assertTrue(adapter.isInReaderMode)
    }

    @Test
    fun eachTagBeepsAndGoesToTheListeningPage() {
        adapter.setEnabled(true)
        val page = listen()
        adapter.dispatchTagDiscovered(card)
        // One beep per tag, and the last reply on the listening page's proxy is that card's JSON.
        assertEquals(1, beeps())
        assertEquals(CardInfo.from(card).toJson(), replies(page).last())
    }

    @Test
    fun stopTurnsTheReaderOffAndNoMoreTagsReachThePage() {
        adapter.setEnabled(true)
        val page = listen()
        post("""{"type":"nfc.stop"}""")
        assertFalse(adapter.isInReaderMode)
        adapter.dispatchTagDiscovered(card)
        assertEquals(0, beeps())
        // The only reply is the status sent back for nfc.listen.
        assertEquals(1, replies(page).size)
    }

    @Test
    fun settingsOpensTheNfcScreenOrElseTheWirelessOne() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Without activity checks Robolectric records the NFC settings intent as started. After
        // checkActivities(true) only resolvable intents start, and only the wireless settings
        // intent is registered, so the second post ends with that one.
        post("""{"type":"nfc.settings"}""")
        assertEquals(Settings.ACTION_NFC_SETTINGS, app.nextStartedActivity.action)
        app.checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Wireless" } },
        )
        post("""{"type":"nfc.settings"}""")
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun pauseTurnsTheReaderOffAndResumeBackOn() {
        adapter.setEnabled(true)
        listen()
        // While a page is listening, reader mode follows the activity's pause and resume.
        controller.pause()
        assertFalse(adapter.isInReaderMode)
        controller.resume()
        assertTrue(adapter.isInReaderMode)
    }

    @Test
    fun aNewPageDropsTheOldPagesListener() {
        adapter.setEnabled(true)
        val page = listen()
        // Simulates a new navigation; the bridge's onPageStarted drops the listener and leaves
        // reader mode.
        shadowOf(webView).webViewClient.onPageStarted(webView, MainActivity.START_URL, null)
        assertFalse(adapter.isInReaderMode)
        adapter.dispatchTagDiscovered(card)
        assertEquals(1, replies(page).size)
    }

    @Test
    fun destroyReleasesTheVoice() {
        // Walks the activity through pause, stop and destroy, so MainActivity calls
        // bridge.release, which must shut down the TTS engine.
        controller.pause().stop().destroy()
        assertTrue(tts().isShutdown)
    }

    @Test
    fun aNativeCardListenerTakesTagsBeforeThePage() {
        adapter.setEnabled(true)
        val page = listen()
        val cards = ArrayList<CardInfo>()
        activity.bridge.nativeCardListener = { cards += it }
        adapter.dispatchTagDiscovered(card)
        // The native listener receives the CardInfo, whose UID is the hex of bytes 4, 0x12 and
        // 0x34. The beep still plays, but the page gets no reply beyond its listen status.
        assertEquals("041234", cards.single().uid)
        assertEquals(1, beeps())
        assertEquals(1, replies(page).size)
        post("""{"type":"nfc.stop"}""")
        activity.bridge.nativeCardListener = null
        // Reader mode is off right after stop, and clearing the native listener does not turn it
        // back on.
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun cardInfoRules() {
        // The SAK and the tech list pick the label. For example, NFC-A with SAK 0x08 and no other
        // tech is Classic 1K, and SAK 0x20 is plain ISO 14443-A unless ISO-DEP is present. A tag
        // with no techs gets "Kartu NFC".
        val labels = mapOf(
            "MIFARE Classic Mini" to tag(byteArrayOf(1), nfcA(0x09), tech(TagTechnology.MIFARE_CLASSIC)),
            "MIFARE Classic 4K" to tag(byteArrayOf(1), nfcA(0x18), tech(TagTechnology.MIFARE_CLASSIC)),
            "MIFARE Ultralight / NTAG" to tag(byteArrayOf(4), nfcA(0x00), tech(TagTechnology.MIFARE_ULTRALIGHT)),
            "Kartu ISO-DEP (bank, e-money, e-KTP, ...)" to tag(byteArrayOf(1), nfcA(0x20), tech(TagTechnology.ISO_DEP)),
            "FeliCa" to tag(byteArrayOf(1), tech(TagTechnology.NFC_F, NfcF.EXTRA_PMM to ByteArray(8), NfcF.EXTRA_SC to ByteArray(2))),
            "ISO 15693 (NFC-V)" to tag(byteArrayOf(1), tech(TagTechnology.NFC_V)),
            "MIFARE Classic 1K" to tag(byteArrayOf(1), nfcA(0x08)),
            "ISO 14443-A" to tag(byteArrayOf(1), nfcA(0x20)),
            "ISO 14443-B" to tag(byteArrayOf(1), tech(TagTechnology.NFC_B, NfcB.EXTRA_APPDATA to ByteArray(4), NfcB.EXTRA_PROTINFO to ByteArray(3))),
            "Kartu NFC" to tag(byteArrayOf(1)),
        )
        labels.forEach { (label, tag) -> assertEquals(label, CardInfo.from(tag).label) }

        // UID bytes 01 02 read big-endian give 0x0102 = 258, and read reversed give 0x0201 = 513.
        val details = CardInfo.from(tag(byteArrayOf(1, 2), nfcA(0x08))).details.toMap()
        assertEquals("01:02 (2 byte)", details["UID"])
        assertEquals("258", details["UID desimal"])
        assertEquals("513", details["UID desimal (dibalik)"])
        assertEquals("08", details["SAK"])
        // An 11-byte UID gets no decimal entry.
        assertFalse("UID desimal" in CardInfo.from(tag(ByteArray(11))).details.toMap())

        // Status byte 0x82 marks the NDEF text record as UTF-16 with a 2-byte language code
        // ("id"), followed by "Hai" in UTF-16.
        val utf16Text = NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, byteArrayOf(0x82.toByte(), 'i'.code.toByte(), 'd'.code.toByte()) + "Hai".toByteArray(Charsets.UTF_16))
        val msg = NdefMessage(NdefRecord.createUri("https://shop-myads.com/k"), utf16Text, NdefRecord.createMime("text/x-id", byteArrayOf(1, 0xAB.toByte())))
        val ndef = JSONObject(CardInfo.from(tag(byteArrayOf(1), ndef(msg))).toJson()).getJSONArray("ndef")
        assertEquals("https://shop-myads.com/k", ndef.getJSONObject(0).getString("uri"))
        assertEquals("Hai", ndef.getJSONObject(1).getString("text"))
        assertEquals("text/x-id", ndef.getJSONObject(2).getString("mime"))
        // MIME payload bytes 1 and 0xAB come back as uppercase hex.
        assertEquals("01AB", ndef.getJSONObject(2).getString("hex"))
        // A tag with the NDEF tech but no message has no "ndef" key in its JSON.
        assertFalse(JSONObject(CardInfo.from(tag(byteArrayOf(1), ndef(null))).toJson()).has("ndef"))
    }
}
