/*
 * Holds the mail screens' state and runs their actions: login, folder listing, reading, deleting,
 * flagging, composing, sending and remote analysis. Each action reads the credentials set by login
 * and launches a coroutine in viewModelScope. It builds a fresh IMAP or SMTP client for that one
 * call and publishes results through private MutableStateFlows exposed as read-only StateFlows.
 * The current folder name is shared state: showInbox and showSent set it, and the list, read,
 * delete and flag calls capture it when they start. Server actions need a successful login first,
 * since they return early while creds is null.
 */
package com.galnetec.neuralmail

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galnetec.neuralmail.data.mail.ImapMailClient
import com.galnetec.neuralmail.data.mail.MailAttachment
import com.galnetec.neuralmail.data.mail.MailCredentials
import com.galnetec.neuralmail.data.mail.MailDetail
import com.galnetec.neuralmail.data.mail.SmtpMailClient
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * AndroidViewModel supplies the application context used for the preferences and for reading
 * attachment content.
 */
class MailViewModel(application: Application) : AndroidViewModel(application) {

    // ---------- Basic state ----------

    private val prefs = application.getSharedPreferences("neural_mail_prefs", Context.MODE_PRIVATE)

    /**
     * Set by login before the server call and cleared on login failure or logout; every server
     * action returns without work while it is null.
     */
    var creds: MailCredentials? = null
        private set

    private val _loginLoading = MutableStateFlow(false)
    val loginLoading: StateFlow<Boolean> = _loginLoading

    private val _loginError = MutableStateFlow<String?>(null)
    val loginError: StateFlow<String?> = _loginError

    private val _inboxState = MutableStateFlow(InboxState())
    val inboxState: StateFlow<InboxState> = _inboxState

    private val _currentMail = MutableStateFlow<MailDetail?>(null)
    val currentMail: StateFlow<MailDetail?> = _currentMail

    private val _mailError = MutableStateFlow<String?>(null)
    val mailError: StateFlow<String?> = _mailError

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    private val _autoLoginInProgress = MutableStateFlow(false)
    val autoLoginInProgress: StateFlow<Boolean> = _autoLoginInProgress

    /**
     * Makes tryAutoLogin run only once per view model, until logout resets it.
     */
    private var autoLoginAttempted = false

    /**
     * Filled by startNewCompose and startReply; sendMail takes its fields as arguments rather than
     * reading this flow.
     */
    private val _composeDraft = MutableStateFlow(ComposeDraft())
    val composeDraft: StateFlow<ComposeDraft> = _composeDraft

    // Folder currently shown in the list ("INBOX" or "Sent")
    private var currentFolderName: String = "INBOX"

    /**
     * Reset to loading by each analyzeMail call, then set to a label or an error.
     */
    private val _analysisState = MutableStateFlow(MailAnalysisState())
    val analysisState: StateFlow<MailAnalysisState> = _analysisState

    /**
     * ANALYSIS_URL is read once when the class is initialised, so setting the system property
     * later has no effect.
     */
    companion object {
        // The system property neuralmail.analysisUrl points the analysis at another server.
        private val ANALYSIS_URL = System.getProperty("neuralmail.analysisUrl", "http://203.0.113.10:8000/analyze")
    }

    // ---------- Auto-login on app start ----------

    fun tryAutoLogin() {
        // Repeated calls, for example on each screen recreation, do nothing after the first.
        if (autoLoginAttempted) return
        autoLoginAttempted = true

        val saved = loadSession(getApplication())

        // With no saved session the flags are set to logged out so the start screen can leave its
        // waiting state.
        if (saved == null) {
            _isLoggedIn.value = false
            _autoLoginInProgress.value = false
            return
        }

        // The in-progress flag stays true until login's finally block clears it.
        _autoLoginInProgress.value = true
        // fromAuto stops login from rewriting the stored username and password.
        login(saved.username, saved.password, fromAuto = true)
    }

    // ---------- Login / session ----------

    fun login(
        username: String,
        password: String,
        fromAuto: Boolean = false
    ) {
        // Only the local part is kept, so "user@host" logs in as "user".
        val cleanUser = username.substringBefore('@')
        val account = MailCredentials(username = cleanUser, password = password)
        creds = account
        // A new login always starts on the inbox, whatever folder the previous account showed.
        currentFolderName = "INBOX"

        viewModelScope.launch {
            _loginLoading.value = true
            _loginError.value = null
            // A fresh InboxState drops any mails and error left from a previous account.
            _inboxState.value = InboxState(loading = true)
            try {
                val mails = ImapMailClient(account).fetchFolder(currentFolderName)
                _inboxState.value = InboxState(loading = false, mails = mails)
                _loginLoading.value = false
                _isLoggedIn.value = true

                // Credentials are stored only after the server accepted them, so a failed login
                // never overwrites a working session.
                if (!fromAuto) {
                    prefs.edit()
                        .putString("username", cleanUser)
                        .putString("password", password)
                        .apply()
                }
            } catch (e: Exception) {
                Log.e("MailViewModel", "Login failed", e)
                _loginLoading.value = false
                _inboxState.value = InboxState(loading = false, error = e.message)
                _loginError.value = e.message
                // Clearing creds makes every later server action return early until the next
                // successful login.
                creds = null
                _isLoggedIn.value = false
            } finally {
                // Runs on success and failure alike, so an automatic login never leaves the
                // in-progress flag stuck on.
                _autoLoginInProgress.value = false
            }
        }
    }

    // ---------- Folder navigation ----------

    fun showInbox() {
        currentFolderName = "INBOX"
        refreshInbox()
    }

    fun showSent() {
        currentFolderName = "Sent"
        refreshInbox()
    }

    /**
     * Reload the mail list for [currentFolderName].
     */
    fun refreshInbox() {
        val account = creds ?: return
        // The folder is captured before launching so a folder switch during the fetch does not
        // change which folder this call loads.
        val folder = currentFolderName
        viewModelScope.launch {
            // Copying keeps the current list visible while the reload runs.
            _inboxState.value = _inboxState.value.copy(loading = true)
            try {
                val mails = ImapMailClient(account).fetchFolder(folder)
                // A new InboxState also clears any earlier error.
                _inboxState.value = InboxState(loading = false, mails = mails)
            } catch (e: Exception) {
                Log.e("MailViewModel", "refreshInbox failed", e)
                // On failure the old list stays and only the error is added.
                _inboxState.value = _inboxState.value.copy(
                    loading = false,
                    error = e.message
                )
            }
        }
    }

    fun loadMessage(uid: Long) {
        val account = creds ?: return
        val folder = currentFolderName

        // Clearing first lets the detail screen show an empty state instead of the previously
        // opened mail while this one loads.
        _currentMail.value = null
        _mailError.value = null
        viewModelScope.launch {
            try {
                val detail = ImapMailClient(account).fetchMessage(uid, folder)
                _currentMail.value = detail

                // Mark as read locally
                val current = _inboxState.value.mails
                // The read flag is changed only in the local list; no server call here sets it.
                val updated = current.map {
                    if (it.uid == uid) it.copy(unread = false) else it
                }
                _inboxState.value = _inboxState.value.copy(mails = updated)
            } catch (e: Exception) {
                Log.e("MailViewModel", "loadMessage FAILED", e)
                _mailError.value = e.message ?: "Failed to load message"
            }
        }
    }

    // ---------- Delete / mark unread (server + local) ----------

    fun deleteMail(uid: Long) {
        val account = creds ?: return
        val folder = currentFolderName

        // Optimistic local delete
        val currentMails = _inboxState.value.mails
        // The mail leaves the list at once, before the server answers.
        _inboxState.value = _inboxState.value.copy(
            mails = currentMails.filter { it.uid != uid }
        )
        // A deleted mail that is open is closed too.
        if (_currentMail.value?.uid == uid) {
            _currentMail.value = null
        }

        // Server delete in background
        viewModelScope.launch {
            try {
                // If this fails, the mail stays hidden locally until the next refresh reloads the
                // list from the server.
                ImapMailClient(account).deleteMessage(uid, folder)
            } catch (e: Exception) {
                Log.e("MailViewModel", "deleteMail server FAILED", e)
                // If it fails, we keep local removal only
            }
        }
    }

    fun markUnread(uid: Long) {
        val account = creds ?: return
        val folder = currentFolderName

        // Optimistic local change
        val current = _inboxState.value.mails
        // Only the entry with the matching uid changes; any other uid leaves the list as it was.
        val updated = current.map {
            if (it.uid == uid) it.copy(unread = true) else it
        }
        _inboxState.value = _inboxState.value.copy(mails = updated)

        // Server-side flag
        viewModelScope.launch {
            try {
                ImapMailClient(account).markUnread(uid, folder)
            } catch (e: Exception) {
                Log.e("MailViewModel", "markUnread server FAILED", e)
                // Local-only change if it fails
            }
        }
    }

    // ---------- Compose & reply ----------

    fun startNewCompose() {
        _composeDraft.value = ComposeDraft()
    }

    fun startReply() {
        val mail = _currentMail.value ?: return
        // The prefix check ignores case, so "RE: hi" stays as is while "hi" becomes "Re: hi".
        val subject =
            if (mail.subject.startsWith("Re:", ignoreCase = true)) mail.subject
            else "Re: ${mail.subject}"
        // Two blank lines come first so the reply text goes above the quoted original.
        val body = buildString {
            append("\n\n")
            append("----- Original message -----\n")
            append("From: ${mail.from}\n")
            append("To: ${mail.to}\n")
            append("Date: ${mail.date}\n\n")
            append(mail.body)
        }
        // The reply goes to the original sender only.
        _composeDraft.value = ComposeDraft(
            to = mail.from,
            subject = subject,
            body = body
        )
    }

    fun sendMail(
        to: String,
        subject: String,
        body: String,
        attachmentUris: List<Uri>,
        onResult: (Boolean) -> Unit
    ) {
        // Without a login the caller is told of failure at once and nothing is launched.
        val account = creds ?: run {
            onResult(false)
            return
        }
        val ctx = getApplication<Application>()

        viewModelScope.launch {
            try {
                // Convert URIs → MailAttachment (can be slow ⇒ IO dispatcher)
                val mailAttachments = buildAttachmentList(ctx, attachmentUris)

                // Any unreadable attachment has already thrown, so a mail is never sent with files
                // missing.
                SmtpMailClient(account).sendMail(
                    to = to,
                    subject = subject,
                    body = body,
                    attachments = mailAttachments
                )

                // Refresh current folder
                refreshInbox()
                // refreshInbox launches its own coroutine, so onResult does not wait for the
                // reload; onResult runs on viewModelScope's main dispatcher.
                onResult(true)
            } catch (e: Exception) {
                Log.e("MailViewModel", "sendMail FAILED", e)
                onResult(false)
            }
        }
    }

    fun analyzeMail(mail: MailDetail) {
        viewModelScope.launch {
            // Any earlier label or error is replaced by loading as soon as a new analysis starts.
            _analysisState.value = MailAnalysisState(loading = true)
            try {
                val label = analyzeMailRemote(mail)
                // A late answer is dropped once another mail is open.
                if (_currentMail.value.let { it != null && it.uid != mail.uid }) return@launch
                _analysisState.value = MailAnalysisState(
                    loading = false,
                    label = label
                )
            } catch (e: Exception) {
                Log.e("MailViewModel", "analyzeMail FAILED", e)
                // The same check keeps a late failure from overwriting the state of a newly opened
                // mail.
                if (_currentMail.value.let { it != null && it.uid != mail.uid }) return@launch
                _analysisState.value = MailAnalysisState(
                    loading = false,
                    error = "Failed to analyze"
                )
            }
        }
    }

    // HTTP POST /analyze implementation
    private suspend fun analyzeMailRemote(mail: MailDetail): String = withContext(Dispatchers.IO) {
        val url = URL(ANALYSIS_URL)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connecting and reading each give up after 5000 ms, which ends in the catch of
            // analyzeMail.
            connectTimeout = 5000
            readTimeout = 5000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }

        // JSONObject escapes quotes and line breaks in the subject and body.
        val body = JSONObject().apply {
            put("subject", mail.subject)
            put("body", mail.body)
        }.toString()

        conn.outputStream.use { os ->
            os.write(body.toByteArray(Charsets.UTF_8))
        }

        val code = conn.responseCode
        // Non-2xx responses carry their body on the error stream, which is read so it can go into
        // the exception message.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val resp = stream.bufferedReader().use { it.readText() }

        // A 404 with body "x", for example, throws "HTTP 404: x", which analyzeMail turns into its
        // generic error.
        if (code !in 200..299) {
            throw RuntimeException("HTTP $code: $resp")
        }

        val json = JSONObject(resp)
        // A response without a label field yields "unknown" rather than an error.
        json.optString("label", "unknown")
    }

    // ---------- Logout / local cache ----------

    fun logout() {
        // All stored preferences are removed, so the next tryAutoLogin finds no saved session.
        prefs.edit().clear().apply()

        creds = null
        _inboxState.value = InboxState()
        _currentMail.value = null
        _loginError.value = null
        _isLoggedIn.value = false
        _autoLoginInProgress.value = false
        _analysisState.value = MailAnalysisState()
        currentFolderName = "INBOX"
        // Resetting the flag lets tryAutoLogin run again after a later login.
        autoLoginAttempted = false
    }

    fun deleteAllLocal() {
        // Only the local list is emptied; no server call is made.
        _inboxState.value = _inboxState.value.copy(mails = emptyList())
    }

    // ---------- Helpers ----------

    private suspend fun buildAttachmentList(
        ctx: Application,
        uris: List<Uri>
    ): List<MailAttachment> = withContext(Dispatchers.IO) {
        // Sending without attachments skips the dispatcher work and content queries.
        if (uris.isEmpty()) return@withContext emptyList()

        val out = mutableListOf<MailAttachment>()
        for (uri in uris) {
            try {
                val resolver = ctx.contentResolver
                val name = queryDisplayName(resolver, uri) ?: "attachment"
                val contentType = resolver.getType(uri) ?: "application/octet-stream"

                // A null stream skips that file silently, while a thrown exception fails the whole
                // send.
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: continue

                out += MailAttachment(
                    fileName = name,
                    mimeType = contentType,
                    bytes = bytes
                )
            } catch (e: Exception) {
                Log.e("MailViewModel", "buildAttachmentList failed for $uri", e)
                // A file that cannot be read fails the send rather than going missing from it.
                throw e
            }
        }
        out
    }

    private fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        // A null cursor means no display name, and the caller falls back to "attachment".
        val cursor = resolver.query(uri, null, null, null, null) ?: return null
        cursor.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A missing column gives -1 and an empty cursor fails moveToFirst; either way the
            // result is null.
            if (nameIndex != -1 && it.moveToFirst()) {
                return it.getString(nameIndex)
            }
        }
        return null
    }
}
