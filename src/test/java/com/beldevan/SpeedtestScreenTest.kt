/*
 * Drives MainActivity's speedtest screen under Robolectric, checking shown texts and the scripts
 * the app handed to the WebView, and answering those scripts as the page would. Tests that need a
 * finished test call finishTestWith, which replies to the result poll. The QR image test decodes
 * the shown bitmap with ZXing and needs QrServer up, while the failed-fetch test starts no server.
 */
package com.beldevan

import android.view.KeyEvent
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import qrserver.QrServer
import java.util.concurrent.TimeUnit

private const val STEP_2 = "Étape 2 : descendez sur la page"

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpeedtestScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Searched afresh on each use; throws if the activity shows no WebView.
     */
    private val webView get() = rule.activity.window.decorView.find(WebView::class.java)!!

    private fun shown(text: String, substring: Boolean = false) = rule.onNodeWithText(text, substring).assertExists()

    @Test
    fun opensOnTheSpeedtestWith3XSelected() {
        shown("Speedtest Nova Academie")
        listOf("1D", "3X", "4S").forEach { shown("Premium Server $it") }
        shown("Serveur sélectionné : Premium Server 3X")
        shown(STEP_2, substring = true)
        rule.onNodeWithText("Premium Server 3X").assertIsFocused()
        assertEquals("http://speed.firstcloud.me/", webView.recording().lastLoadedUrl)
        val scripts = webView.recording().scripts.map { it.first }
        // The setup script must set s to 0.75 and hide horizontal overflow.
        assertTrue(scripts.any { "var s = 0.75;" in it && "overflowX = 'hidden'" in it })
        // The page gets the default server's label too, not just the Compose screen.
        assertTrue(scripts.any { "=== \"Premium Server 3X\"" in it })
    }

    @Test
    fun choosingAServerClosesTheQrAndSelectsItInThePage() {
        // A finished test opens the QR block first, so the server click must also close it.
        webView.finishTestWith("\"https://speed.example/r/42\"")
        rule.onNodeWithText("Premium Server 1D").performClick()
        shown("Serveur sélectionné : Premium Server 1D")
        shown(STEP_2, substring = true)
        rule.onNodeWithText("Fermer le QR code").assertDoesNotExist()
        assertTrue(webView.recording().scripts.any { "=== \"Premium Server 1D\"" in it.first })
    }

    @Test
    fun dpadScrollsThePage() {
        fun key(action: Int, code: Int) = webView.dispatchKeyEvent(KeyEvent(action, code))
        // Only key-down of up and down is consumed and becomes a page move; key-up and left return
        // false and move nothing.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertFalse(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(listOf("down", "up"), webView.recording().moves)
    }

    @Test
    fun theResultLinkOpensTheQrBlock() {
        webView.finishTestWith("\"https://speed.example/r/42\"")
        // The page's https link is shown as http.
        shown("http://speed.example/r/42")
        shown("Test terminé : scannez le QR code", substring = true)
        shown("1. Scannez le QR code", substring = true)
    }

    @Test
    fun closingTheQrAsksForAnotherServer() {
        webView.finishTestWith("\"https://speed.example/r/42\"")
        rule.onNodeWithText("Fermer le QR code").performClick()
        rule.onNodeWithText("QR code du résultat du test").assertDoesNotExist()
        shown("Étape 1 : choisissez un autre serveur", substring = true)
    }

    @Test
    fun thePreviewShowsTheScreen() {
        // The preview replaces the activity's content and must show the same title and default
        // server.
        rule.activity.setContent { SpeedtestPreview() }
        shown("Speedtest Nova Academie")
        shown("Serveur sélectionné : Premium Server 3X")
    }

    @Test
    fun theQrImageIsTheQrCodeOfTheLink() {
        // Stopped in finally so port 443 is free for the next test even when an assertion fails.
        val server = QrServer.start()
        try {
            fun qrText(): String {
                val bitmap = rule.activity.window.decorView.awaitQrBitmap()!!
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            }
            webView.finishTestWith("\"speed.example/r/42\"")
            shown("http://speed.example/r/42")
            assertEquals("http://speed.example/r/42", qrText())
            // A new result while the block is still shown
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            // The poll runs again 3 s later; its new link arrives while the block is open, and
            // both the text and the image must follow it.
            webView.recording().answer("getElementsByTagName('input')", "\"speed.example/r/43\"")
            shown("http://speed.example/r/43")
            assertEquals("http://speed.example/r/43", qrText())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aFailedQrFetchLeavesTheImageEmpty() {
        webView.finishTestWith("\"https://speed.example/r/42\"")
        shown("http://speed.example/r/42")
        // No QrServer runs here, so the image stays empty; 20 tries wait about 1 s before
        // returning null.
        assertNull(rule.activity.window.decorView.awaitQrBitmap(tries = 20))
        shown("3. Collez cette adresse", substring = true)
    }

    @Test
    fun theServerIsTriedAgainEachSecondAtMostEightTimes() {
        val page = webView.recording()
        changeServerInPageWithRetry(webView, "Premium Server 4S")
        // Each false reply schedules one retry a second later; nine replies cover the first try
        // and eight retries, after which nothing more is queued.
        repeat(9) {
            page.answer("Premium Server 4S", "false")
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        assertTrue(page.scripts.isEmpty())
        changeServerInPageWithRetry(webView, "Premium Server 4S")
        // A true reply ends the retries at once, so five further seconds queue nothing.
        page.answer("Premium Server 4S", "true")
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(page.scripts.isEmpty())
    }

    @Test
    fun thePollReportsEachNewCleanedLinkOnce() {
        val found = mutableListOf<String>()
        startResultPolling(webView) { found += it }
        listOf("\"\"", "\"https://speed.example/r?a=1\\u0026b=2\"", "\"https://speed.example/r?a=1\\u0026b=2\"").forEach {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            webView.recording().answer("getElementsByTagName('input')", it)
        }
        assertEquals(listOf("https://speed.example/r?a=1&b=2"), found)
    }

    @Test
    fun theQrLinkIsNormalisedToHttp() {
        rule.activity.setContent {
            // Surrounding spaces are trimmed, and https links or links without a scheme become
            // http.
            Column { listOf(" https://a.example/1 ", "b.example/2", "http://c.example/3").forEach { QrBlock(it) {} } }
        }
        listOf("http://a.example/1", "http://b.example/2", "http://c.example/3").forEach { shown(it) }
    }
}
