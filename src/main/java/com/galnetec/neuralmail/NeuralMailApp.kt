/*
 * Root composable that chooses between sign-in and the inbox using two remembered values: the
 * screen key and the current account. Credentials come from loadSession or AuthScreen, are stored
 * in credentials, and are then given to InboxScreen. Logout clears the account and sets the key
 * back to sign-in.
 */
package com.galnetec.neuralmail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.galnetec.neuralmail.data.mail.MailCredentials
import com.galnetec.neuralmail.ui.theme.NeuralMailTheme

@Composable
fun NeuralMailApp() {
    NeuralMailTheme {
        // The screen key is a plain string. Any value other than "auth" or "inbox" falls to the
        // else branch and shows AuthScreen.
        val screen = remember { mutableStateOf("auth") }
        // Must be set before screen becomes "inbox", because the inbox branch renders nothing
        // while this is null.
        val credentials = remember { mutableStateOf<MailCredentials?>(null) }
        val appContext = LocalContext.current.applicationContext

        // The Unit key makes this run once while the app stays composed. A saved session jumps
        // straight to the inbox.
        LaunchedEffect(Unit) {
            // AuthScreen runs its own check through onCheckSession at the same time. Both paths
            // store the same saved account and set "inbox", so whichever finishes first decides
            // nothing different.
            val saved = loadSession(appContext)
            if (saved != null) {
                credentials.value = saved
                screen.value = "inbox"
            }
        }

        // The "auth" and else branches differ only in onCheckSession. The else branch also stores
        // the saved account itself, and onAuthenticated then stores it a second time.
        when (screen.value) {
            "auth" -> AuthScreen(
                onAuthenticated = { creds ->
                    credentials.value = creds
                    screen.value = "inbox"
                },
                onCheckSession = { loadSession(appContext) }
            )

            "inbox" -> credentials.value?.let { creds ->
                InboxScreen(
                    credentials = creds,
                    onLogout = {
                        credentials.value = null
                        screen.value = "auth"
                    }
                )
            }

            else -> AuthScreen(
                onAuthenticated = { creds ->
                    credentials.value = creds
                    screen.value = "inbox"
                },
                onCheckSession = {
                    val saved = loadSession(appContext)
                    if (saved != null) credentials.value = saved
                    saved
                }
            )
        }
    }
}
