/*
 * Uses the library's default light and dark schemes, with no custom colours or typography. The
 * system setting is read on every composition, so switching the system mode recolours the app.
 */
package com.galnetec.neuralmail.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// The Material 3 colour scheme, dark when the system is.
@Composable
fun NeuralMailTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
