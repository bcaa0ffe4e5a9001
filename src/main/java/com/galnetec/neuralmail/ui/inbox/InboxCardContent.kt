/*
 * Shows the inbox menu as a raised, rounded card. Being an extension on AnimatedVisibilityScope,
 * it can only be called inside an AnimatedVisibility content block. All callbacks and the shared
 * menuOpen state go unchanged into InboxMenuContent, and its Content() fills the card.
 */
package com.galnetec.neuralmail.ui.inbox

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Menu card shown as the content of the inbox menu's AnimatedVisibility.
@Composable
fun AnimatedVisibilityScope.InboxCardContent(
    username: String,
    onShowInbox: () -> Unit,
    menuOpen: MutableState<Boolean>,
    onShowSent: () -> Unit,
    onDeleteAll: () -> Unit,
    onLogout: () -> Unit,
) {
    // Padding comes before fillMaxWidth, so the 0.7 fraction applies to the width left after the
    // 16dp end inset: a 400dp parent gives 0.7 × 384 = 268.8dp.
    Card(
        modifier = Modifier
            .padding(top = 72.dp, end = 16.dp)
            .fillMaxWidth(0.7f),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        content = {
            with(InboxMenuContent(username, onShowInbox, menuOpen, onShowSent, onDeleteAll, onLogout)) { Content() }
        },
    )
}
