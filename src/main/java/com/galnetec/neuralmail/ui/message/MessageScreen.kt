/*
 * Renders the message screens in Jetpack Compose: a detail screen that shows a mail under a top
 * bar with reply, unread and delete actions, and a loading screen whose bar creeps toward 95
 * percent or shows an error. Navigation, message actions and analysis retry are handed back
 * through callback parameters, so the caller owns navigation and the mail state. The detail screen
 * reads the Android context once and passes it down. Attachment buttons use it to write the
 * attachment bytes into the cache directory and hand a FileProvider URI to another app through a
 * chooser. A status pill turns the analysis state into colors and a label, and humanReadableSize
 * formats byte counts for attachment chips.
 */
package com.galnetec.neuralmail.ui.message

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.galnetec.neuralmail.MailAnalysisState
import com.galnetec.neuralmail.data.mail.MailAttachmentDisplay
import com.galnetec.neuralmail.data.mail.MailDetail
import com.galnetec.neuralmail.ui.theme.NeuralMailTheme
import java.io.File
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageDetailScreen(
    mail: MailDetail,
    analysisState: MailAnalysisState,
    onRetryAnalysis: () -> Unit,
    onBackClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onMarkUnreadClick: () -> Unit,
    onReplyClick: () -> Unit
) {
    // The context is read here, during composition, because click handlers are not composable and
    // cannot read LocalContext themselves; it is passed down for starting the chooser and reaching
    // the cache directory.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { MessageDetailTitle(mail = mail) },
                navigationIcon = { BackNavigationButton(onBackClick = onBackClick) },
                actions = {
                    MessageDetailActions(
                        onDeleteClick = onDeleteClick,
                        onMarkUnreadClick = onMarkUnreadClick,
                        onReplyClick = onReplyClick
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors()
            )
        }
    ) { innerPadding ->
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            MessageDetailContent(
                mail = mail,
                analysisState = analysisState,
                onRetryAnalysis = onRetryAnalysis,
                context = context
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageLoadingScreen(onBackClick: () -> Unit, error: String? = null) {
    // Kept in remember, so the value survives recomposition but starts again at 0 if the screen
    // leaves and re-enters composition.
    var progress by remember { mutableFloatStateOf(0f) }
    // Simulated progress: fast up to 70%, then slower, holding at 95%.
    LaunchedEffect(Unit) {
        // With Unit as key the loop starts once per entry into composition and is cancelled when
        // the screen leaves. Traced: 18 steps of 0.04 bring it to about 0.72 after roughly 1.4 s,
        // then about 23 steps of 0.01 bring it to 0.95, where the loop ends.
        while (progress < 0.95f) {
            delay(80)
            progress += if (progress < 0.7f) 0.04f else 0.01f
            // Float sums drift, so the last step can overshoot; clamping keeps the bar and the
            // percent from passing 95.
            if (progress > 0.95f) progress = 0.95f
        }
    }
    // Derived on each recomposition, e.g. 0.72 becomes 72 for the label.
    val displayPercent = (progress * 100).roundToInt()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { MessageLoadingTitle() },
                navigationIcon = { BackNavigationButton(onBackClick = onBackClick) },
                colors = TopAppBarDefaults.topAppBarColors()
            )
        }
    ) { innerPadding ->
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
        ) {
            // A failed load shows its error in place of the progress.
            if (error != null) {
                // The error text replaces the whole progress column, while the progress effect
                // keeps running behind it.
                Text(text = error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(32.dp))
            } else {
                MessageLoadingContent(
                    displayPercent = displayPercent,
                    progress = progress
                )
            }
        }
    }
}

@Composable
private fun AttachmentChip(
    attachment: MailAttachmentDisplay,
    onClick: () -> Unit
) {
    // RoundedCornerShape(50) is a percentage, so the 40 dp card gets fully rounded ends.
    Card(
        modifier = Modifier
            .height(40.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Long names are cut to one line with an ellipsis.
            Text(
                text = attachment.fileName,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = humanReadableSize(attachment.sizeBytes),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Picks the unit from the base-1024 logarithm of the size, then divides by 1024 to that power.
 * Example: 1536 bytes gives log10(1536)/log10(1024) ≈ 1.06, truncated to 1, so 1536 / 1024 = 1.5
 * and the result is "1.5 KB"; 1023 bytes stays at group 0 and prints "1023.0 B". Zero and negative
 * sizes return before the logarithm, which is undefined for them. String.format uses the default
 * locale, so the decimal separator can be a comma.
 */
internal fun humanReadableSize(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
    return String.format("%.1f %s", bytes / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
}

private fun openAttachmentWithApp(context: Context, attachment: MailAttachmentDisplay) {
    try {
        val dir = File(context.cacheDir, "attachments")
        if (!dir.exists()) dir.mkdirs()
        // Backslashes become slashes first so File.name keeps only the last path segment for
        // either separator; e.g. ..\docs\a.pdf becomes "a.pdf". A name that ends up blank falls
        // back to "attachment".
        val safeName = File(attachment.fileName.replace('\\', '/')).name.ifBlank { "attachment" }
        // The millisecond prefix keeps repeated opens of the same name from reusing one file name,
        // unless two land in the same millisecond.
        val tmp = File(dir, "${System.currentTimeMillis()}_$safeName")
        // The write goes ahead only if the resolved path sits inside the attachments directory;
        // otherwise the method returns without writing or opening anything.
        if (!tmp.canonicalPath.startsWith(dir.canonicalPath + File.separator)) return
        // use closes the stream even if the write throws.
        tmp.outputStream().use { out -> out.write(attachment.bytes) }
        // The authority must match a FileProvider registered for the app, or getUriForFile throws
        // and the catch below logs it.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "com.galnetec.neuralmail.fileprovider",
            tmp
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, attachment.mimeType.ifBlank { "*/*" })
            // Grants the receiving app read access to the content URI carried by this intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Wrapping the intent in a chooser shows the app picker each time instead of going to a
        // remembered default.
        context.startActivity(Intent.createChooser(intent, "Open with"))
    } catch (e: Exception) {
        // Any failure, from the file write to a missing viewer app, is only logged; the user sees
        // no message.
        Log.e("MessageScreen", "openAttachmentWithApp failed", e)
    }
}

@Composable
internal fun AnalysisStatusPill(
    state: MailAnalysisState,
    onRetry: () -> Unit
) {
    // Branches are checked in order, so loading wins over a label and a label wins over an error;
    // only with none of them set does the pill show its neutral waiting text.
    val (bg, content, label) = when {
        state.loading -> Triple(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.onSurfaceVariant,
            "Processing…"
        )

        state.label != null -> {
            val label = state.label
            val normalized = label.lowercase()
            // Matched by substring on the lowercased label, so "Phishing" or "likely_spam" take
            // error colors and anything else, e.g. "important", takes primary colors.
            val isRisk = normalized.contains("spam") || normalized.contains("scam") ||
                normalized.contains("phish")
            val c = if (isRisk) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.primaryContainer
            }
            val on = if (isRisk) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                MaterialTheme.colorScheme.onPrimaryContainer
            }

            // Capitalises only the first character and leaves the rest as it is: "important"
            // becomes "Important". The empty check keeps first() from throwing.
            val pretty =
                if (label.isEmpty()) label else label.first().uppercase() + label.substring(1)
            Triple(c, on, pretty)
        }

        state.error != null -> Triple(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.onSurfaceVariant,
            "Tap to retry"
        )

        else -> Triple(
            MaterialTheme.colorScheme.surfaceVariant,
            MaterialTheme.colorScheme.onSurfaceVariant,
            "Analyzing…"
        )
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 8.dp)
            // Only a failed analysis can be retried by tapping the pill.
            .let { base -> if (state.error != null) base.clickable { onRetry() } else base },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The spinner is drawn only while loading, in the same content color as the text.
        if (state.loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = content
            )
        }
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = content,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun MessageDetailPreview() {
    NeuralMailTheme {
        // Sample data for the design preview only.
        val sampleMail = MailDetail(
            uid = 1L,
            from = "Sample Sender",
            to = "me@acme-post.example",
            subject = "Project Updates",
            body = "This is a longer body of the email...\n\n- Point one\n- Point two",
            date = "01 Aug 2026, 09:30"
        )
        MessageDetailScreen(
            mail = sampleMail,
            analysisState = MailAnalysisState(loading = false, label = "important", error = null),
            onRetryAnalysis = {},
            onBackClick = {},
            onDeleteClick = {},
            onMarkUnreadClick = {},
            onReplyClick = {}
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun MessageLoadingPreview() {
    NeuralMailTheme {
        MessageLoadingScreen(onBackClick = {})
    }
}

@Composable
fun MessageDetailTitle(mail: MailDetail) {
    Text(
        text = mail.subject.ifBlank { "(No subject)" },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun BackNavigationButton(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
fun MessageDetailActions(
    onDeleteClick: () -> Unit,
    onMarkUnreadClick: () -> Unit,
    onReplyClick: () -> Unit
) {
    // Emitted straight into the top bar's actions row, in this order from start to end.
    TextButton(onClick = onReplyClick) { Text("Reply") }
    TextButton(onClick = onMarkUnreadClick) { Text("Unread") }
    TextButton(onClick = onDeleteClick) { Text("Delete", color = MaterialTheme.colorScheme.error) }
}

@Composable
fun MessageDetailContent(
    mail: MailDetail,
    analysisState: MailAnalysisState,
    onRetryAnalysis: () -> Unit,
    context: Context
) {
    Card(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        shape = RoundedCornerShape(24.dp)
    ) {
        // The returned content is invoked with the card's ColumnScope as its argument, so the
        // message body lays out inside the card.
        MessageDetailColumnContent(mail, analysisState, onRetryAnalysis, context)(this)
    }
}

@Composable
fun MessageLoadingTitle() {
    Text(text = "Loading message…")
}

@Composable
fun MessageLoadingContent(displayPercent: Int, progress: Float) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The lambda form lets the indicator read progress when it draws.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        Text(text = "$displayPercent%", modifier = Modifier.padding(top = 8.dp))
    }
}

// Writes the attachment to the cache and offers it to other apps.
@Composable
fun ExtractAttachmentButton(
    attachment: MailAttachmentDisplay,
    context: Context,
    modifier: Modifier = Modifier
) {
    // The click runs the file write and the chooser launch directly in the handler, on the UI
    // thread.
    SmallFloatingActionButton(
        onClick = { openAttachmentWithApp(context, attachment) },
        modifier = modifier.size(32.dp)
    ) {
        // Putting the file name in the description tells screen readers which attachment the
        // button opens.
        Icon(Icons.Default.Share, contentDescription = "Open ${attachment.fileName}")
    }
}
