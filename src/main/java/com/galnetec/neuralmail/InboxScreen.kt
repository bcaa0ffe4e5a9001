/*
 * Hosts the signed-in part of the app as a navigation graph: the mail list, a message detail
 * reached by uid, and the composer. All three share one MailViewModel. The list reads inboxState,
 * the detail reads currentMail and analysisState, and the composer reads composeDraft, each
 * collected once here and handed down. The account card floats over the list and drives folder
 * switches, local deletion and logout; on logout the view model is cleared before the caller
 * switches screens. MailRow draws one summary line and reports taps.
 */
package com.galnetec.neuralmail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.galnetec.neuralmail.data.mail.MailCredentials
import com.galnetec.neuralmail.data.mail.MailSummary
import com.galnetec.neuralmail.ui.inbox.InboxCardContent

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InboxScreen(
    credentials: MailCredentials,
    onLogout: () -> Unit,
) {
    // The same view model AuthScreen used. Its creds stay null when the screen was reached through
    // a saved session rather than a login in this process.
    val vm: MailViewModel = viewModel()
    // A restored session has not signed in in this process yet.
    LaunchedEffect(Unit) { if (vm.creds == null) vm.tryAutoLogin() }
    // The controller lives only while this composable is composed. After logout and a new sign-in,
    // the back stack starts again at the list.
    val navController = rememberNavController()
    // These are passed down as State objects, not unwrapped values, so each destination reads the
    // current value when it composes.
    val currentMail = vm.currentMail.collectAsState()
    val analysisState = vm.analysisState.collectAsState()
    val composeDraft = vm.composeDraft.collectAsState()

    NavHost(navController = navController, startDestination = "inbox") {
        composable("inbox") {
            val state by vm.inboxState.collectAsState()
            // The MutableState itself is given to the card, so the card's own actions can close it
            // as well as the account button.
            val menuOpen = remember { mutableStateOf(false) }
            // The floating button calls startNewCompose before navigating, so the draft is
            // prepared before the compose destination first reads composeDraft.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { Text("NeuralMail") },
                        actions = {
                            IconButton(onClick = { vm.refreshInbox() }) {
                                Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                            }
                            IconButton(onClick = { menuOpen.value = !menuOpen.value }) {
                                Icon(Icons.Default.AccountCircle, contentDescription = "Account")
                            }
                        },
                    )
                },
                floatingActionButton = {
                    FloatingActionButton(onClick = {
                        vm.startNewCompose()
                        navController.navigate("compose")
                    }) { Icon(Icons.Default.Edit, contentDescription = "New mail") }
                },
            ) { innerPadding ->
                Box(Modifier.fillMaxSize().padding(innerPadding)) {
                    // Branch order matters: loading wins over an error, and the list appears only
                    // when neither holds. An empty list shows a blank area with no message.
                    when {
                        state.loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                        state.error != null -> Text(
                            text = state.error.orEmpty(),
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                        )
                        else -> LazyColumn(Modifier.fillMaxSize()) {
                            // Rows are keyed by uid, so they keep their identity across refreshes.
                            // LazyColumn throws if two summaries share a uid. The row's route, for
                            // example message/42, carries that uid to the detail destination.
                            items(state.mails, key = { it.uid }) { mail ->
                                MailRow(mail) { navController.navigate("message/${mail.uid}") }
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
            // Drawn after the Scaffold in the same destination, so the card lies on top of the
            // list in the top-right corner.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
                AnimatedVisibility(visible = menuOpen.value) {
                    // Logout first ends the session in the view model, then onLogout switches the
                    // app back to sign-in.
                    InboxCardContent(
                        username = credentials.username,
                        onShowInbox = vm::showInbox,
                        menuOpen = menuOpen,
                        onShowSent = vm::showSent,
                        onDeleteAll = vm::deleteAllLocal,
                        onLogout = {
                            vm.logout()
                            onLogout()
                        },
                    )
                }
            }
        }
        // The argument is declared LongType, so the segment in message/42 reaches the destination
        // as the Long 42.
        composable(
            "message/{uid}",
            arguments = listOf(navArgument("uid") { type = NavType.LongType }),
        ) { entry ->
            MailDetailNavContent(vm, navController, currentMail, analysisState)(this, entry)
        }
        composable("compose") { entry ->
            ComposeNavContent(navController, vm, composeDraft)(this, entry)
        }
    }
}

@Composable
private fun MailRow(mail: MailSummary, onClick: () -> Unit) {
    // Unread mail gets bold sender and subject and a leading dot in the primary colour; read mail
    // stays at normal weight.
    val weight = if (mail.unread) FontWeight.Bold else FontWeight.Normal
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (mail.unread) Text("● ", color = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the sender only the width the date leaves free, so a long sender is
            // cut with an ellipsis instead of pushing the date out of the row.
            Text(
                text = mail.from,
                fontWeight = weight,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(mail.date, style = MaterialTheme.typography.labelSmall)
        }
        // Subject and preview are limited to one line each, and longer text ends in an ellipsis.
        Text(mail.subject, fontWeight = weight, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            text = mail.preview,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
