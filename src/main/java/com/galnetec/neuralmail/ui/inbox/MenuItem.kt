/*
 * The label is drawn in medium body type and the caller's colour, onSurface by default. onClick
 * comes last, so callers can pass it as a trailing lambda.
 */
package com.galnetec.neuralmail.ui.inbox

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// One action of the account menu card.
@Composable
fun MenuItem(
    text: String,
    color: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick) {
        Text(text = text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}
