package com.beldevan

import android.view.KeyEvent
import android.webkit.WebView
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

private const val STEP_2 = "Étape 2 : descendez sur la page"

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [RecordingWebView::class])
class SpeedtestScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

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
        assertTrue(scripts.any { "var s = 0.75;" in it && "overflowX = 'hidden'" in it })
        assertTrue(scripts.any { "=== \"Premium Server 3X\"" in it })
    }
}
