/*
 * Builds the account menu body as a column that must be emitted from a ColumnScope, since Content
 * is declared as an extension on that scope. It draws an avatar, the account name, a divider and
 * four tinted action rows: two for navigation, then a divider, then two drawn in the error colour.
 * The caller owns menuOpen and the four callbacks; this class only writes false to menuOpen and
 * then calls the matching callback, so the caller decides what happens next.
 */
package com.galnetec.neuralmail.ui.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Content of the account menu card: avatar with initials, the username
 * and the menu actions. Each action closes the menu before running.
 */
class InboxMenuContent(
    private val username: String,
    private val onShowInbox: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
    private val onShowSent: () -> Unit,
    private val onDeleteAll: () -> Unit,
    private val onLogout: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // Up to two initials taken from the parts of the name split at spaces, '@' and '.'
        fun initialsFromEmail(name: String): String {
            val parts = name.split(" ", "@", ".").filter { it.isNotBlank() }.take(2)
            return parts.joinToString("") {
                // first() cannot throw here, because the filter kept only non-blank pieces, which
                // are never empty.
                it.first().uppercaseChar()
                    .toString()
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center
            ) {
                // A blank username falls back to "User", so the avatar shows "U".
                Text(
                    text = initialsFromEmail(username.ifBlank { "User" }),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(8.dp))

            // Username
            val displayName = if (username.isNotBlank()) username
                else "Not logged in"
            // This text uses a different fallback from the avatar: a blank username shows "Not
            // logged in" here but "U" in the avatar. Long names are cut to one line with an
            // ellipsis so the card keeps its width.
            Text(text = displayName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(16.dp))

            // A 1dp full-width box at 10% onSurface alpha acts as the divider between the header
            // and the actions.
            Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)))
            Spacer(Modifier.height(4.dp))

            // RoundedCornerShape(50) is a percentage, so the tinted background becomes a pill
            // whose ends are half the row height.
            Row(
                modifier = Modifier.background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), RoundedCornerShape(50)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                MenuItem(text = "Inbox") {
                    menuOpen.value = false
                    onShowInbox()
                }
            }
            // The 2dp gap keeps adjacent pills visually separate.
            Spacer(modifier = Modifier.height(2.dp))

            Row(
                modifier = Modifier.background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), RoundedCornerShape(50)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                MenuItem(text = "Sent mail") {
                    menuOpen.value = false
                    onShowSent()
                }
            }
            // Modifier order matters here: padding is applied first, so the background fills only
            // the inner 1dp line, leaving 4dp of clear space above and below, for a total height
            // of 9dp.
            Spacer(
                modifier = Modifier
                    .padding(vertical = 4.dp)
                    .height(1.dp)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
            )

            Row(
                modifier = Modifier.background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), RoundedCornerShape(50)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both actions below the divider use the error colour, which sets them apart from
                // the navigation rows above.
                MenuItem(text = "Delete all (local)", color = MaterialTheme.colorScheme.error) {
                    menuOpen.value = false
                    onDeleteAll()
                }
            }
            Spacer(modifier = Modifier.height(2.dp))

            Row(
                modifier = Modifier.background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f), RoundedCornerShape(50)),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                MenuItem(text = "Logout", color = MaterialTheme.colorScheme.error) {
                    // As in every row, menuOpen is set to false before the callback runs, so the
                    // menu is already marked closed when logout starts.
                    menuOpen.value = false
                    onLogout()
                }
            }
        }
    }
}
