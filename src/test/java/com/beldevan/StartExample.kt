/*
 * Runs one pass through MainActivity in a fixed order: press the server, play the finished test,
 * close the QR block, each only when its property is set, then read the screen. QrServer stays up
 * across the whole pass so the QR image can load before the screen is printed and drawn.
 */
package com.beldevan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import qrserver.QrServer
import java.io.File

/**
 * The start example, not a test (the normal test run skips it): starts MainActivity under Robolectric on a TV
 * screen, with the QR stand-in, and does the host's and the page's part from optional system properties:
 * server (the server button to press), result (the result field once the page's test ends), close=true.
 * Prints the screen's texts and the loaded URL, and saves the screen as a PNG.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val server = QrServer.start()
        val screen = rule.activity.window.decorView
        val webView = screen.find(WebView::class.java)!!
        try {
            // The value must match a node's text exactly, for example -Dserver=Premium Server 1D.
            System.getProperty("server")?.let { rule.onNodeWithText(it).performClick() }
            System.getProperty("result")?.let {
                // Quoted because the page's reply arrives as a JSON string.
                webView.finishTestWith("\"$it\"")
                rule.waitForIdle()
                // The bitmap is not used; the call only waits up to about 5 s so the QR image is
                // in the PNG.
                screen.awaitQrBitmap()
            }
            if (System.getProperty("close") == "true") rule.onNodeWithText("Fermer le QR code").performClick()
            // An empty substring matches every node with text, and the unmerged tree keeps each
            // text as its own node.
            rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
            println("WebView URL: ${webView.recording().lastLoadedUrl}")
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // Relative to the working directory; writing throws if the target folder does not
            // exist.
            val png = File("target/screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved: ${png.absolutePath}")
        } finally {
            server.stop(0)
        }
    }
}
