/*
 * Shows a TV speed-test screen: the user picks one of three servers, an embedded WebView runs the
 * test page, and the result link appears as a QR code with instructions. SpeedtestScreen holds all
 * state (selected server, status text, detected link) and passes it down. Choosing a server goes
 * through the AndroidView update block, which injects JavaScript to switch the page's first select
 * element. A WebViewClient rescales each finished page and starts a single loop that polls the
 * page every 3 seconds for a result link. A detected link is sent back to the screen, which shows
 * QrBlock until the user closes it.
 */
package com.beldevan

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text
import com.beldevan.ui.theme.BeldeVanTheme
import java.net.URL
import java.net.URLEncoder

/**
 * Loaded only once, when the WebView is first created; switching servers never reloads the page
 * and only changes a select value inside it.
 */
private const val SPEEDTEST_URL = "http://speed.firstcloud.me/"

/**
 * These labels serve both as button text and as the exact option text searched in the page's
 * select element, after trimming; a label that differs from the page option makes every retry in
 * changeServerInPageWithRetry fail.
 */
private const val SERVER_3X_TEXT = "Premium Server 3X"
private const val SERVER_1D_TEXT = "Premium Server 1D"
private const val SERVER_4S_TEXT = "Premium Server 4S"

// Serveur par défaut
private const val DEFAULT_SERVER_TEXT = SERVER_3X_TEXT

// Facteur de zoom global
private const val PAGE_SCALE = 0.75

/**
 * Single activity; all UI comes from the Compose tree wrapped in the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BeldeVanTheme { SpeedtestScreen() } }
    }
}

@Composable
fun SpeedtestScreen() {
    // Drives which button is drawn as selected and the "Serveur sélectionné" line.
    var selectedServerText by remember {
        mutableStateOf(DEFAULT_SERVER_TEXT)
    }

    // Kept in step with selectedServerText by every button; it is the value handed to the WebView,
    // and each change triggers the AndroidView update block that re-selects the server in the
    // page.
    var optionToForce by remember { mutableStateOf(DEFAULT_SERVER_TEXT) }

    // Référence à la WebView interne
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    // Lien détecté (QR code)
    var qrLink by remember { mutableStateOf<String?>(null) }

    // État de la procédure guidée
    var testStatus by remember {
        // Step 2 text; each server button restores this exact string, so choosing a server always
        // resets the guide to this step.
        mutableStateOf(
            "Étape 2 : descendez sur la page, cliquez sur « Start » " +
                    "et attendez la fin du test. Le QR code et le lien vont s’afficher automatiquement ici."
        )
    }

    // ➜ FocusRequester pour le bouton par défaut (Serveur 3X)
    val defaultFocusRequester = remember { FocusRequester() }

    // ➜ Focus par défaut sur le serveur 3X au lancement
    LaunchedEffect(Unit) {
        // Runs once on first composition (key Unit), so on launch the remote's focus lands on the
        // middle 3X button, matching the default server.
        defaultFocusRequester.requestFocus()
    }

    // Cream full-screen background; the content column sits inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFDF7F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // Title, buttons, status, optional QR block and then the WebView are stacked top-down; the
        // WebView takes whatever height is left.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Titre
            Text(
                text = "Speedtest Nova Academie",
                color = Color.Black,
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )

            // Small gap between the title and the server row.
            Spacer(modifier = Modifier.height(8.dp))

            // Choix du serveur (3 "onglets")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each button sets the same four fields: it selects the server, forwards it to the
                // page, hides any previous QR link and resets the status to step 2.
                ServerButton(
                    label = SERVER_1D_TEXT,
                    isSelected = selectedServerText == SERVER_1D_TEXT,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        selectedServerText = SERVER_1D_TEXT
                        optionToForce = SERVER_1D_TEXT
                        qrLink = null
                        testStatus = "Étape 2 : descendez sur la page, cliquez sur « Start » " +
                                "et attendez la fin du test. Le QR code et le lien vont s’afficher automatiquement ici."
                    }
                )
                // Carries defaultFocusRequester so the launch effect can focus it; the other two
                // buttons have no requester.
                ServerButton(
                    label = SERVER_3X_TEXT,
                    isSelected = selectedServerText == SERVER_3X_TEXT,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(defaultFocusRequester),
                    onClick = {
                        selectedServerText = SERVER_3X_TEXT
                        optionToForce = SERVER_3X_TEXT
                        qrLink = null
                        testStatus = "Étape 2 : descendez sur la page, cliquez sur « Start » " +
                                "et attendez la fin du test. Le QR code et le lien vont s’afficher automatiquement ici."
                    }
                )
                // Same pattern as the other buttons; weight(1f) on all three splits the row
                // evenly.
                ServerButton(
                    label = SERVER_4S_TEXT,
                    isSelected = selectedServerText == SERVER_4S_TEXT,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        selectedServerText = SERVER_4S_TEXT
                        optionToForce = SERVER_4S_TEXT
                        qrLink = null
                        testStatus = "Étape 2 : descendez sur la page, cliquez sur « Start » " +
                                "et attendez la fin du test. Le QR code et le lien vont s’afficher automatiquement ici."
                    }
                )
            }

            // Spacing before the selected-server label.
            Spacer(modifier = Modifier.height(6.dp))

            // Echoes the current choice so the user can confirm it after moving focus away.
            Text(
                text = "Serveur sélectionné : $selectedServerText",
                color = Color(0xFF8B5A2B),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            // Spacing before the status text.
            Spacer(modifier = Modifier.height(6.dp))

            // Texte d'état de la procédure
            Text(
                text = testStatus,
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )

            // QR code + instructions + bouton "Fermer le QR code"
            val link = qrLink
            // The local copy of qrLink lets the compiler smart-cast it to non-null; the QR block
            // is absent whenever qrLink is null.
            if (link != null) {
                // Gap shown only together with the QR block.
                Spacer(modifier = Modifier.height(6.dp))

                // Closing clears the link and moves the guide to step 1, asking for a test on
                // another server.
                QrBlock(
                    link = link,
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(), // mesure la hauteur réelle du bloc
                    onClose = {
                        qrLink = null
                        testStatus =
                            "Étape 1 : choisissez un autre serveur pour refaire le test (il faut le faire sur les 3 serveurs)."
                    }
                )
            }

            // The WebView below uses weight(1f), so it shrinks when the QR block appears and grows
            // back when the block is closed.
            Spacer(modifier = Modifier.height(6.dp))

            // WebView du speedtest (à remplir l'espace restant)
            SpeedtestWebView(
                optionToForce = optionToForce,
                onWebViewReady = { webViewRef = it },
                onResultDetected = { foundLink ->
                    qrLink = foundLink
                    testStatus = "Test terminé : scannez le QR code avec votre smartphone, " +
                            "ouvrez le lien puis copiez l’adresse affichée dans le navigateur " +
                            "et collez-la dans le chat \"Dépannage\" de l’application \"Nova Academie\"."
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f) // prend tout l'espace restant
            )
        }
    }
}

/**
 * Bouton pour choisir un serveur (3 "onglets").
 */
@Composable
fun ServerButton(
    label: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }

    // Selection and focus are shown separately: fill colour marks the chosen server, a 2 dp border
    // marks remote focus, so a focused but unselected button shows only the border.
    val backgroundColor = if (isSelected) Color(0xFF8B5A2B) else Color(0xFFE5D4C0)
    val focusBorderColor = Color(0xFFB97434)
    val borderColor = if (isFocused) focusBorderColor else Color.Transparent
    val textColor = if (isSelected) Color.White else Color(0xFF4A2E16)
    val borderWidth = if (isFocused) 2.dp else 0.dp

    // onFocusChanged comes before focusable() so it sees the focus state that focusable()
    // produces; the border is drawn after the background so it sits on top.
    Box(
        modifier = modifier
            .height(40.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .background(color = backgroundColor, shape = RoundedCornerShape(20.dp))
            .border(width = borderWidth, color = borderColor, shape = RoundedCornerShape(20.dp))
            .focusable()
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // Text colour switches to white on the dark selected fill.
        Text(
            text = label,
            color = textColor,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * WebView interne avec :
 * - TV focus,
 * - DPAD scroll up/down (pageUp/pageDown),
 * - zoom global via CSS (zoom + transform),
 * - sélection automatique du serveur,
 * - détection automatique du lien de résultat.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun SpeedtestWebView(
    optionToForce: String,
    onWebViewReady: (WebView) -> Unit,
    onResultDetected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // factory runs once to build and load the WebView; update runs after creation and again on
    // recompositions where its inputs change, such as a new optionToForce.
    AndroidView(
        factory = { context: Context ->
            WebView(context).apply {
                // The server switch, page scaling and result polling all run as injected
                // JavaScript, so disabling this would stop all three.
                settings.javaScriptEnabled = true
                // Enables localStorage and sessionStorage for the test page.
                settings.domStorageEnabled = true

                // Viewport & zoom par défaut, on gérera le zoom avec CSS (zoom + transform)
                settings.loadWithOverviewMode = true
                // With loadWithOverviewMode the page is laid out at its viewport width and zoomed
                // out to fit, before the CSS scale is added on top.
                settings.useWideViewPort = true

                // Zoom is allowed, but on-screen controls are hidden since a TV remote cannot use
                // them.
                settings.setSupportZoom(true)
                settings.builtInZoomControls = true
                settings.displayZoomControls = false

                // Only vertical scrolling is shown; applyPageScale also hides horizontal overflow
                // inside the page.
                isVerticalScrollBarEnabled = true
                isHorizontalScrollBarEnabled = false

                // Lets the remote give focus to the WebView so the key listener below receives
                // D-pad events.
                isFocusable = true
                isFocusableInTouchMode = true

                // DPAD haut/bas -> scroll page
                setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    // Only key-down is handled, so a single press scrolls once; returning true
                    // consumes the key so focus stays in the WebView instead of moving to the
                    // Compose buttons.
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_DOWN -> {
                            // false scrolls by half a page instead of jumping to the bottom.
                            pageDown(false)
                            true
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Mirrors the down case: half a page up.
                            pageUp(false)
                            true
                        }
                        else -> false
                    }
                }

                // Built with the server chosen at creation; later changes reach the page through
                // the update block, not through this client.
                webViewClient = SpeedtestWebViewClient(
                    owner = this,
                    targetOptionText = optionToForce,
                    onResultDetected = onResultDetected
                )

                // Loading starts inside factory, so it runs once for the life of this view.
                loadUrl(SPEEDTEST_URL)

                // Hands the new instance to the caller; update calls this again after later
                // recompositions.
                onWebViewReady(this)
            }
        },
        modifier = modifier.focusable(), // cible de focus pour la TV
        update = { webView ->
            onWebViewReady(webView)
            // Change le serveur dès que la page est prête (réessaie si besoin)
            changeServerInPageWithRetry(webView, optionToForce)

            // Applique la mise à l'échelle globale (75 %)
            applyPageScale(webView, PAGE_SCALE)
        }
    )
}

/**
 * WebViewClient simple : met la page à l'échelle et déclenche le polling de résultats à la fin du chargement.
 */
private class SpeedtestWebViewClient(
    private val owner: WebView,
    private val targetOptionText: String,
    private val onResultDetected: (String) -> Unit
) : WebViewClient() {

    /**
     * Guards against several polling loops, because onPageFinished fires for every page and
     * navigation.
     */
    private var pollingStarted = false

    /**
     * Every finished document gets the scale again, since a new document drops the inline styles
     * set on the old one.
     */
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Mise à l'échelle du document qui vient de se charger
        applyPageScale(view, PAGE_SCALE)
        // Démarre la boucle de polling du résultat (une seule : elle relit la page courante)
        if (pollingStarted) return
        // Set before starting the loop so later page loads only rescale; the one loop keeps
        // reading whatever page is current.
        pollingStarted = true
        startResultPolling(view, onResultDetected)
    }
}

/**
 * Injecte un petit JS pour changer la valeur du <select> principal
 * avec réessai.
 */
fun changeServerInPageWithRetry(
    webView: WebView,
    optionText: String,
    attemptsLeft: Int = 8
) {
    // Looks only at the first select in the document and compares each option's trimmed visible
    // text with optionText; the bubbling change event lets the page's own listeners react as if
    // the user had chosen the option.
    val js = """
        (function() {
            var selects = document.getElementsByTagName('select');
            if (selects.length === 0) return false;
            var sel = selects[0];
            for (var i = 0; i < sel.options.length; i++) {
                if (sel.options[i].text.trim() === "$optionText") {
                    sel.selectedIndex = i;
                    var evt = new Event('change', { bubbles: true });
                    sel.dispatchEvent(evt);
                    return true;
                }
            }
            return false;
        })();
    """.trimIndent()

    // The callback gets the script's result as a JSON string, for example "true" or "false", so a
    // text check is enough; a null result counts as failure.
    webView.evaluateJavascript(js) { result ->
        val ok = result?.contains("true") == true
        // With the default 8 this makes up to 9 attempts, 1 second apart, which covers a page
        // whose select is not yet built when update runs; each update call starts its own retry
        // chain.
        if (!ok && attemptsLeft > 0) {
            // On réessaie dans 1 seconde
            webView.postDelayed(
                { changeServerInPageWithRetry(webView, optionText, attemptsLeft - 1) },
                1000
            )
        }
    }
}

/**
 * Applique un zoom global à la page via CSS :
 * - zoom sur <body>
 * - transform: scale(...) à défaut de zoom
 */
fun applyPageScale(webView: WebView, scale: Double) {
    // scale is put into the script as Kotlin's Double text, so 0.75 becomes var s = 0.75.
    val js = """
        (function() {
            var s = $scale;
            var body = document.body;

            // Supprime le scroll horizontal
            document.documentElement.style.overflowX = 'hidden';

            // Centre le contenu
            body.style.margin = '0';
            body.style.display = 'flex';
            body.style.flexDirection = 'column';
            body.style.alignItems = 'center';

            // Point de zoom : centre horizontal, haut vertical
            body.style.transformOrigin = '50% 0';

            // Zoom principal
            body.style.zoom = s;

            // Sécurité : transform scale si zoom n'est pas pris en charge (sinon les deux se cumulent)
            if (!CSS.supports('zoom', s)) body.style.transform = 'scale(' + s + ')';
        })();
    """.trimIndent()

    // The result is not needed, so no callback is given.
    webView.evaluateJavascript(js, null)
}

/**
 * Démarre une boucle qui lit <input type="text"> ou "url"
 * et appelle onResultDetected dès qu'une valeur non vide apparaît (et change).
 */
fun startResultPolling(
    webView: WebView,
    onResultDetected: (String) -> Unit
) {
    // Captured by poll, so it survives between rounds; a link equal to the last one reported is
    // never sent again, even after the user closes the QR block.
    var lastLink: String? = null

    // Each round schedules the next from inside the JavaScript callback, so rounds never overlap
    // and the loop keeps running for as long as the WebView exists.
    fun poll() {
        // Returns the value of the first text or url input in document order, or an empty string
        // when there is none.
        val js = """
            (function() {
                var inputs = document.getElementsByTagName('input');
                for (var i = 0; i < inputs.length; i++) {
                    if (inputs[i].type === 'text' || inputs[i].type === 'url') {
                        return inputs[i].value;
                    }
                }
                return "";
            })();
        """.trimIndent()

        webView.evaluateJavascript(js) { raw ->
            val cleaned = raw
                ?.trim('"', ' ', '\n', '\r')
                ?.replace("\\u0026", "&")
                ?: ""

            // An empty or whitespace value is ignored, as is a value that has not changed since
            // the last report.
            if (cleaned.isNotBlank() && cleaned != lastLink) {
                lastLink = cleaned
                // The callback runs on the UI thread, so the listener can update Compose state
                // directly.
                onResultDetected(cleaned)
            }

            // Re-vérifie dans 3 secondes
            webView.postDelayed({ poll() }, 3000)
        }
    }

    // Lance le polling après 3 s
    webView.postDelayed({ poll() }, 3000)
}

/**
 * QR code + instructions guidées + bouton "Fermer le QR code".
 */
@Composable
fun QrBlock(
    link: String,
    modifier: Modifier = Modifier,
    onClose: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }

    // Keyed on link, so trimming and the derived values are computed again only when a new link
    // arrives.
    val trimmedLink = remember(link) { link.trim() }
    val httpsFixedLink = remember(trimmedLink) {
        when {
            trimmedLink.startsWith("https://") ->
                "http://" + trimmedLink.removePrefix("https://")
            !trimmedLink.startsWith("http://") ->
                "http://$trimmedLink"
            else -> trimmedLink
        }
    }

    // Encodes the whole link as one query value, so host/r?a=1&b=2 becomes
    // host%2Fr%3Fa%3D1%26b%3D2 and its & cannot split the outer query string.
    val encodedLink = remember(httpsFixedLink) {
        URLEncoder.encode(httpsFixedLink, "UTF-8")
    }

    // The image is requested at 280x280 pixels and drawn in a 180 dp box with FIT_CENTER, so it is
    // scaled without distortion.
    val qrUrl =
        "https://api.qrserver.com/v1/create-qr-code/?size=280x280&data=$encodedLink"

    // Title, image, raw link, instructions and the close button are stacked and centred.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Heading above the image.
        Text(
            text = "QR code du résultat du test",
            color = Color(0xFF8B5A2B),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )

        // Gap before the image.
        Spacer(modifier = Modifier.height(4.dp))

        // Nouvelle image (et nouveau téléchargement) quand le lien change
        key(qrUrl) {
            // Because of key(qrUrl), a new link disposes this view and runs factory again, which
            // is the only place the download starts.
            AndroidView(
                factory = { ctx ->
                    ImageView(ctx).apply {
                        // Keeps the image's aspect ratio inside the fixed box.
                        adjustViewBounds = true           // respecte le ratio de l’image
                        scaleType = ImageView.ScaleType.FIT_CENTER

                        // The network read runs on a background thread because Android forbids
                        // network access on the main thread.
                        Thread {
                            try {
                                // use closes the stream after decoding; decodeStream may return
                                // null for data it cannot decode.
                                val bmp = URL(qrUrl).openStream().use { BitmapFactory.decodeStream(it) }
                                // post moves setImageBitmap back onto the UI thread, which owns
                                // the view.
                                post { setImageBitmap(bmp) }
                            } catch (e: Exception) {
                                // silencieux
                            }
                        }.start()
                    }
                },
                modifier = Modifier
                    .size(180.dp)   // carré simple
            )
        }

        // Gap before the raw link, which is shown for users who cannot scan the code.
        Spacer(modifier = Modifier.height(4.dp))

        // Lien brut (pour lecture sur TV)
        Text(
            text = httpsFixedLink,
            color = Color(0xFFFFA000),
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )

        // Gap before the numbered instructions.
        Spacer(modifier = Modifier.height(4.dp))

        // Instructions guidées
        Text(
            text = "1. Scannez le QR code avec votre smartphone et touchez le lien.\n" +
                    "2. Dans le navigateur, faites un appui long sur l’adresse en haut puis touchez « Copier ».\n" +
                    "3. Collez cette adresse dans le chat \"Dépannage\" de l’application \"Nova Academie\".",
            color = Color.Black,
            fontSize = 10.sp,
            textAlign = TextAlign.Center
        )

        // Gap before the close button.
        Spacer(modifier = Modifier.height(4.dp))

        // Bouton "Fermer le QR code"
        Box(
            modifier = Modifier
                .width(170.dp)
                .height(32.dp)
                .onFocusChanged { isFocused = it.isFocused }
                .background(
                    color = if (isFocused) Color(0xFFB97434) else Color(0xFF8B5A2B),
                    shape = RoundedCornerShape(16.dp)
                )
                .focusable()
                .clickable { onClose() },
            contentAlignment = Alignment.Center
        ) {
            // Focus is shown by a lighter fill rather than a border, unlike ServerButton.
            Text(
                text = "Fermer le QR code",
                color = Color.White,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Studio preview of the whole screen; it builds the same WebView tree as the running app.
 */
@Preview(showBackground = true)
@Composable
fun SpeedtestPreview() {
    BeldeVanTheme {
        SpeedtestScreen()
    }
}
