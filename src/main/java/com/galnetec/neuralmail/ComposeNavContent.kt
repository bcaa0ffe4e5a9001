/*
 * Shows the mail compose screen for a navigation destination. It pre-fills recipient, subject and
 * body from a shared draft state. Back pops the navigation stack. Sending passes the user's edited
 * fields, attachment URIs and a completion callback straight to the view model, which reports the
 * outcome through that callback.
 */
package com.galnetec.neuralmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galnetec.neuralmail.ui.compose.ComposeMailScreen

internal class ComposeNavContent(
    private val navController: NavHostController,
    private val vm: MailViewModel,
    private val composeDraft: State<ComposeDraft>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The draft's value is read during composition, so any change to composeDraft recomposes
        // this screen with the new fields.
        ComposeMailScreen(
            to = composeDraft.value.to,
            subject = composeDraft.value.subject,
            body = composeDraft.value.body,
            onBack = {
                navController.popBackStack()
            },
            onSend = { sendTo, sendSubject, sendBody, attachments, onDone ->
                vm.sendMail(
                    to = sendTo,
                    subject = sendSubject,
                    body = sendBody,
                    attachmentUris = attachments,
                    onResult = onDone,
                )
            },
        )
    }
}
