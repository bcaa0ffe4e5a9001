/*
 * Renders the body of a message detail card in Compose from one `MailDetail`. The class keeps the
 * detail, the analysis state, a retry callback and a `Context` from construction, and `invoke`
 * lays them out in one scrolling column. The order is sender header, subject, analysis pill, an
 * optional HTML/Plain toggle, the body, then the attachments. A `showPlain` flag is remembered
 * inside `invoke` and shared with the two toggle-label composables at the end. Those labels read
 * it to colour themselves the same way as the buttons that hold them. HTML goes through an
 * embedded `WebView` with JavaScript off, while plain text goes through a `Text`.
 */
package com.galnetec.neuralmail.ui.message

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.galnetec.neuralmail.MailAnalysisState
import com.galnetec.neuralmail.data.mail.MailDetail

// Content of the message detail card: sender header, subject, analysis status,
// HTML/plain body and attachments.
internal class MessageDetailColumnContent(
    private val detail: MailDetail,
    private val analysisState: MailAnalysisState,
    private val onRetryAnalysis: () -> Unit,
    private val context: Context,
) {
    /**
     * Called with the card's ColumnScope. The received columnScope is not used, and the content
     * builds its own scrolling Column instead.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Vertical scrolling sits on this column, so the whole card scrolls as one unit; the
        // attachments `LazyRow` inside scrolls horizontally and does not clash with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Sender row — avatar with initials, from/to, date
            Row(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(30))
                    .padding(horizontal = 10.dp, vertical = 15.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Builds up to two initials from space-separated words. For example, "mary ann
                // smith" becomes ["mary","ann"] and then "MA". Empty tokens from repeated spaces
                // are filtered out first, so `first()` never meets an empty string. A blank sender
                // yields "" and leaves the avatar circle empty.
                val initials = detail.from.split(" ")
                    .filter { it.isNotBlank() }
                    .take(2)
                    .joinToString("") { it.first().uppercaseChar().toString() }
                // Read once here and reused for the avatar letters and the sender line; the body
                // section later reads its own copy.
                val bodyMedium = MaterialTheme.typography.bodyMedium
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initials,
                        fontWeight = FontWeight.Bold,
                        style = bodyMedium,
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // Weight 1 gives the from/to column all width left over after the avatar and the
                // date, so the date keeps its natural width and long addresses are cut to one line
                // with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = detail.from,
                        fontWeight = FontWeight.SemiBold,
                        style = bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = "To ${detail.to}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The date string is shown exactly as it comes in `detail`, with no formatting
                // here.
                Text(
                    text = detail.date,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // `ifBlank` also catches whitespace-only subjects, so "   " shows the placeholder too.
            Text(
                text = detail.subject.ifBlank { "(No subject)" },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Analysis status
            AnalysisStatusPill(analysisState, onRetryAnalysis)

            // False means the HTML view; it only matters when `detail.isHtml` is true. It is
            // remembered without a key, so the choice survives recomposition at this position even
            // if a different detail is passed in. Because this is `remember` and not
            // `rememberSaveable`, it resets when the composition is recreated.
            val showPlain = remember { mutableStateOf(false) }
            val bodyMedium = MaterialTheme.typography.bodyMedium

            // HTML ↔ Plain text toggle — shown only when the email contains HTML content.
            // A pill-shaped button group: HTML on the left, Plain text on the right.
            if (detail.isHtml) {
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            shape = RoundedCornerShape(50),
                        )
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // `bodyMedium` with only the weight raised; both labels take their family,
                    // weight and shadow from this style.
                    val boldLabel = bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                    // The left button selects HTML. It is highlighted (`primaryContainer`) while
                    // `showPlain` is false, and the right button uses the opposite test, so
                    // exactly one button looks selected.
                    TextButton(
                        onClick = { showPlain.value = false },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = if (!showPlain.value)
                                MaterialTheme.colorScheme.primaryContainer
                            else
                                MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (!showPlain.value)
                                MaterialTheme.colorScheme.onPrimaryContainer
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                    ) {
                        // The label sets its own text colour from the same flag; an explicit
                        // `Text` colour overrides the button's content colour, so the two must
                        // agree.
                        HtmlToggleLabel(boldLabel, bodyMedium, showPlain)
                    }
                    TextButton(
                        onClick = { showPlain.value = true },
                        shape = RoundedCornerShape(50),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = if (showPlain.value)
                                MaterialTheme.colorScheme.primaryContainer
                            else
                                MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (showPlain.value)
                                MaterialTheme.colorScheme.onPrimaryContainer
                            else
                                MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                    ) {
                        PlainToggleLabel(boldLabel, bodyMedium, showPlain)
                    }
                }
            }

            // Sits outside the `isHtml` check, so the body keeps the same gap below the pill
            // whether or not the toggle is shown.
            Spacer(modifier = Modifier.height(12.dp))

            // Render HTML in a WebView unless plain text was chosen; otherwise show the plain body.
            if (detail.isHtml && !showPlain.value) {
                // The factory builds the `WebView` once per `AndroidView` instance; the content is
                // loaded in `update`, so each update call reloads the whole document. It loads
                // `htmlBody` when present, otherwise the raw body, as "text/html" with a null base
                // URL and null history URL.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // With JavaScript off, scripts inside the email HTML do not run.
                            settings.javaScriptEnabled = false
                            settings.cacheMode = WebSettings.LOAD_DEFAULT
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    update = { webView -> webView.loadDataWithBaseURL(null, detail.htmlBody ?: detail.body, "text/html", "utf-8", null) },
                )
            } else {
                // Used both for non-HTML mail and when Plain was picked. It shows `plainBody` when
                // present, otherwise the raw body, which for HTML mail may still contain markup.
                Text(
                    text = detail.plainBody ?: detail.body,
                    style = bodyMedium,
                    lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
                )
            }

            // The whole attachments section, header included, is skipped when the list is empty.
            if (detail.attachments.isNotEmpty()) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Attachments",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(modifier = Modifier.height(8.dp))
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each attachment gets a fixed 96×112 dp box so tiles line up. The chip and
                    // the extract button are stacked in it, with the button drawn later and
                    // therefore on top.
                    items(items = detail.attachments) { attachment ->
                        Box(modifier = Modifier.size(width = 96.dp, height = 112.dp)) {
                            // The label joins name, readable size and MIME type with " • ". Null
                            // or blank parts are dropped first, so a missing MIME type gives "name
                            // • size" with no trailing separator.
                            AssistChip(
                                onClick = {},
                                label = {
                                    Text(
                                        text = listOf(attachment.fileName, humanReadableSize(attachment.sizeBytes), attachment.mimeType)
                                            .filter { !it.isNullOrBlank() }
                                            .joinToString(" • "),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                },
                            )
                            // Receives the `Context` captured at construction, not one read from
                            // the composition. It is pinned to the top-end corner of the tile,
                            // over the chip.
                            ExtractAttachmentButton(
                                attachment = attachment,
                                context = context,
                                modifier = Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Label for the HTML button. It is highlighted (`onPrimaryContainer`) while `showPlain` is false,
 * matching the button's container colour. Copying family, weight and shadow from `boldLabel` onto
 * `bodyMedium` gives a SemiBold body-medium style, since `boldLabel` differs from `bodyMedium`
 * only in weight.
 */
@Composable
private fun HtmlToggleLabel(
    boldLabel: TextStyle,
    bodyMedium: TextStyle,
    showPlain: MutableState<Boolean>,
) {
    Text(
        text = "HTML",
        style = bodyMedium.copy(
            fontFamily = boldLabel.fontFamily,
            fontWeight = boldLabel.fontWeight,
            shadow = boldLabel.shadow,
        ),
        color = if (!showPlain.value)
            MaterialTheme.colorScheme.onPrimaryContainer
        else
            MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Mirror of `HtmlToggleLabel` for the Plain button. It tests the flag the other way, so it is
 * highlighted only while `showPlain` is true and the two labels are never highlighted at once.
 */
@Composable
private fun PlainToggleLabel(
    boldLabel: TextStyle,
    bodyMedium: TextStyle,
    showPlain: MutableState<Boolean>,
) {
    Text(
        text = "Plain",
        style = bodyMedium.copy(
            fontFamily = boldLabel.fontFamily,
            fontWeight = boldLabel.fontWeight,
            shadow = boldLabel.shadow,
        ),
        color = if (showPlain.value)
            MaterialTheme.colorScheme.onPrimaryContainer
        else
            MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
