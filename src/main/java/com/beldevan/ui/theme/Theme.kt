/*
 * Wraps the app's content in MaterialTheme with its default colours, type and shapes.
 */
package com.beldevan.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun BeldeVanTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
