/*
 * Lets tests act as the page behind a WebView: scripts the app evaluates are queued with their
 * callbacks instead of run, and answer replies through the newest matching one. Page moves are
 * logged in order, and key events go through the real View path. finishTestWith chains page load,
 * a 3 s clock advance and the result-field reply, while awaitQrBitmap polls the view tree for a
 * bitmap set in the background.
 */
package com.beldevan

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.ImageView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.concurrent.TimeUnit

/** ShadowWebView that keeps every script with its callback, and the page moves, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Nothing here is executed; each script waits with its callback until answer clears the list.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    val moves = mutableListOf<String>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
    }

    @RealObject
    private lateinit var webView: WebView

    /** As the renderer does: the view's own key handling, which calls the OnKeyListener. */
    @Implementation
    fun dispatchKeyEvent(event: KeyEvent) = reflector(ViewKeys::class.java, webView).dispatchKeyEvent(event)

    @ForType(View::class)
    interface ViewKeys {
        @Direct
        fun dispatchKeyEvent(event: KeyEvent): Boolean
    }

    /**
     * Only the direction is kept; the bottom and top flags are ignored.
     */
    @Implementation
    fun pageDown(bottom: Boolean) = moves.add("down")

    @Implementation
    fun pageUp(top: Boolean) = moves.add("up")

    /** Answers the newest script that contains [marker] as the page would, and clears the list. */
    fun answer(marker: String, value: String) {
        // Throws NoSuchElementException when no queued script contains marker, and
        // NullPointerException when that script had no callback.
        val callback = scripts.last { marker in it.first }.second!!
        // Cleared before the callback runs, so scripts the app evaluates in reply stay queued for
        // the next answer.
        scripts.clear()
        callback.onReceiveValue(value)
    }
}

/**
 * Depth first, the view itself before its children in order; the first match wins.
 */
fun <V : View> View.find(type: Class<V>): V? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

fun WebView.recording() = Shadow.extract<RecordingWebView>(this)

/** Does the page's part once a test ends: the page finished, 3 s pass, the result field reads [raw]. */
fun WebView.finishTestWith(raw: String) {
    recording().webViewClient.onPageFinished(this, recording().lastLoadedUrl)
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    recording().answer("getElementsByTagName('input')", raw)
}

/** Waits for the QR image that QrBlock fetches in the background; null when none came. */
fun View.awaitQrBitmap(tries: Int = 100): Bitmap? {
    // Each try runs pending main-looper work, then sleeps 50 ms for the background fetch; 100
    // tries wait about 5 s.
    repeat(tries) {
        ShadowLooper.idleMainLooper()
        (find(ImageView::class.java)?.drawable as? BitmapDrawable)?.let { return it.bitmap }
        Thread.sleep(50)
    }
    return null
}
