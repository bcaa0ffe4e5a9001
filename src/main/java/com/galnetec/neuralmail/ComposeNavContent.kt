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
    private val composeDraftDelegate: State<ComposeDraft>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val to = composeDraftDelegate.value.to
        val subject = composeDraftDelegate.value.subject
        val body = composeDraftDelegate.value.body
        ComposeMailScreen(
            to = to,
            subject = subject,
            body = body,
            onBack = {
                navController.popBackStack()
                Unit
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
