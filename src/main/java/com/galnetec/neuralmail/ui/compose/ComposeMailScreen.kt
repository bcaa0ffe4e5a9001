/*
 * An editable mail draft. The three fields start from the values passed in, attachment URIs are
 * collected from the system picker, and the send action hands everything to onSend together with a
 * result callback. The callback clears the sending flag, then either leaves through onBack or
 * shows an error above the fields. Failures keep everything that was typed.
 */
package com.galnetec.neuralmail.ui.compose

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galnetec.neuralmail.ui.message.BackNavigationButton

/**
 * The draft's fields, editable; attachments are picked as content URIs. onSend reports through its
 * last argument whether the mail went out: on success the screen goes back, else the draft stays.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ComposeMailScreen(
    to: String,
    subject: String,
    body: String,
    onBack: () -> Unit,
    onSend: (String, String, String, List<Uri>, (Boolean) -> Unit) -> Unit,
) {
    // Keyed on the incoming value. If the caller passes a different to, the edited text is dropped
    // and starts again from the new value; subject and body behave the same way.
    var toText by remember(to) { mutableStateOf(to) }
    var subjectText by remember(subject) { mutableStateOf(subject) }
    var bodyText by remember(body) { mutableStateOf(body) }
    // Not keyed, so the picked attachments survive a change in the initial field values. They are
    // held only in this composition.
    val attachments = remember { mutableStateListOf<Uri>() }
    var sending by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // GetMultipleContents gives an empty list when the picker is cancelled, so addAll adds
    // nothing. Picking the same file twice lists it twice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) {
        attachments.addAll(it)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New mail") },
                navigationIcon = { BackNavigationButton(onBackClick = onBack) },
                actions = {
                    IconButton(onClick = { picker.launch("*/*") }) {
                        Icon(Icons.Default.Add, contentDescription = "Attach")
                    }
                    IconButton(
                        enabled = !sending,
                        onClick = {
                            sending = true
                            failed = false
                            onSend(toText, subjectText, bodyText, attachments.toList()) { ok ->
                                sending = false
                                // Before onSend, sending was set to true and failed was cleared.
                                // The button therefore stays disabled until this callback runs,
                                // and an old error disappears on a retry. onSend gets a copy of
                                // the attachment list made with toList. On failure, the fields
                                // stay as typed and the button is enabled again.
                                if (ok) onBack() else failed = true
                            }
                        },
                    ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
                },
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shown only after a failed send, and hidden again as soon as the next send starts.
            if (failed) Text("Sending failed", color = MaterialTheme.colorScheme.error)
            OutlinedTextField(toText, { toText = it }, Modifier.fillMaxWidth(), label = { Text("To") })
            OutlinedTextField(subjectText, { subjectText = it }, Modifier.fillMaxWidth(), label = { Text("Subject") })
            OutlinedTextField(bodyText, { bodyText = it }, Modifier.fillMaxWidth(), label = { Text("Body") }, minLines = 6)
            // Each URI's last path segment is shown, which need not be the file's display name.
            attachments.forEach { Text("📎 ${it.lastPathSegment}", style = MaterialTheme.typography.bodySmall) }
        }
    }
}
