// Stand-in for androidx.tv:tv-material's Text, which Maven Central does not serve: only the parameters
// this app passes, handed on to androidx.compose.material3.Text.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/**
 * Forwards to the Compose Material 3 Text, so unset colour and style come from that library's
 * theme, unlike androidx.tv.material3.Text, which reads the TV Material theme's content colour and
 * text style.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null
) = androidx.compose.material3.Text(text, modifier, color, fontSize, textAlign = textAlign)
