/*
 * Shows one message for a navigation destination. It loads the message by the route's uid, starts
 * analysis once a message is present, and shows a loading screen with any error until then.
 * currentMail and analysisState are read during composition, so view-model updates recompose the
 * screen. Delete and mark-unread each call the view model and then pop back. Reply calls
 * startReply and then navigates to the compose route.
 */
package com.galnetec.neuralmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galnetec.neuralmail.data.mail.MailDetail
import com.galnetec.neuralmail.ui.message.MessageDetailScreen
import com.galnetec.neuralmail.ui.message.MessageLoadingScreen

internal class MailDetailNavContent(
    private val vm: MailViewModel,
    private val navController: NavHostController,
    private val currentMail: State<MailDetail?>,
    private val analysisState: State<MailAnalysisState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the entry has no arguments, uid falls back to 0L, and loadMessage is still called
        // with that value.
        val uid =
            entry.arguments?.getLong("uid") ?: 0L
        // Loads the message named by the route's uid argument.
        LaunchedEffect(uid) {
            vm.loadMessage(uid)
        }
        val mail = currentMail.value
        if (mail != null) {
            // The effect is keyed on mail.uid, so analysis runs once per distinct message rather
            // than on every recomposition; a mail with a different uid starts it again.
            LaunchedEffect(mail.uid) {
                vm.analyzeMail(mail)
            }
            // Retry calls analyzeMail directly instead of through the keyed effect, so it runs
            // every time it is pressed.
            MessageDetailScreen(
                mail = mail,
                analysisState = analysisState.value,
                onRetryAnalysis = {
                    vm.analyzeMail(mail)
                },
                onBackClick = {
                    navController.popBackStack()
                },
                onDeleteClick = {
                    vm.deleteMail(mail.uid)
                    navController.popBackStack()
                },
                onMarkUnreadClick = {
                    vm.markUnread(mail.uid)
                    navController.popBackStack()
                },
                onReplyClick = {
                    vm.startReply()
                    navController.navigate("compose")
                },
            )
        } else {
            // collectAsState is called only in this branch, so the error flow is observed only
            // while no message is available.
            MessageLoadingScreen(
                onBackClick = {
                    navController.popBackStack()
                },
                error = vm.mailError.collectAsState().value,
            )
        }
    }
}
