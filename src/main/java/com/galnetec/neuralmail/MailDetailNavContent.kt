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
    private val currentMailDelegate: State<MailDetail?>,
    private val analysisStateDelegate: State<MailAnalysisState>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val uid =
            entry.arguments?.getLong("uid") ?: 0L
        // Loads the message named by the route's uid argument.
        LaunchedEffect(uid) {
            vm.loadMessage(uid)
        }
        val mail = currentMailDelegate.value
        if (mail != null) {
            LaunchedEffect(mail.uid) {
                vm.analyzeMail(mail)
            }
            MessageDetailScreen(
                mail = mail,
                analysisState = analysisStateDelegate.value,
                onRetryAnalysis = {
                    vm.analyzeMail(mail)
                },
                onBackClick = {
                    navController.popBackStack()
                    Unit
                },
                onDeleteClick = {
                    vm.deleteMail(mail.uid)
                    navController.popBackStack()
                    Unit
                },
                onMarkUnreadClick = {
                    vm.markUnread(mail.uid)
                    navController.popBackStack()
                    Unit
                },
                onReplyClick = {
                    vm.startReply()
                    navController.navigate("compose")
                    Unit
                },
            )
        } else {
            MessageLoadingScreen(
                onBackClick = {
                    navController.popBackStack()
                    Unit
                },
                error = vm.mailError.collectAsState().value,
            )
        }
    }
}
