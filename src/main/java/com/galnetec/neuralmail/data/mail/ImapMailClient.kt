/*
 * Reads and updates mail over IMAP with TLS, opening a fresh session, store and folder for every
 * call and closing them before returning. fetchFolder and fetchMessage connect through openFolder
 * and release the connection in a finally block, while deleteMessage and markUnread build their
 * own session from the same settings. Listing gives at most the 50 newest summaries, each with a
 * one-line preview. Fetching one message marks it seen and walks its MIME tree in
 * parseMessageContent to collect plain text, HTML and attachments. All network work runs on the IO
 * dispatcher, and messages are addressed by IMAP UID.
 */
package com.galnetec.neuralmail.data.mail

import com.sun.mail.imap.IMAPFolder
import com.sun.mail.imap.IMAPStore
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Properties
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.Session
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the credentials and keeps no connection between calls, so each public method can be
 * called on its own and in any order.
 */
class ImapMailClient(private val creds: MailCredentials) {

    /**
     * Connects with the credentials and opens the named folder in the requested mode. The caller
     * owns both returned objects and must close the folder before the store.
     */
    private suspend fun openFolder(name: String, readWrite: Boolean): Pair<IMAPStore, IMAPFolder> = withContext(Dispatchers.IO) {
        val props = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.host", creds.host)
            put("mail.imaps.port", creds.imapPort.toString())
            put("mail.imaps.ssl.enable", "true")
            // The server's certificate must name the host connected to.
            put("mail.imaps.ssl.checkserveridentity", "true")
        }
        val session = Session.getInstance(props, null)
        val store = session.getStore("imaps") as IMAPStore
        store.connect(creds.host, creds.username, creds.password)
        val folder = store.getFolder(name) as IMAPFolder
        folder.open(if (readWrite) Folder.READ_WRITE else Folder.READ_ONLY)
        return@withContext store to folder
    }

    suspend fun fetchFolder(folderName: String): List<MailSummary> = withContext(Dispatchers.IO) {
        val (store, folder) = openFolder(folderName, readWrite = false)
        try {
            // Message numbers follow mailbox order, so the last 50 are the most recently added,
            // and reversing them puts the newest first. A folder with fewer than 50 messages
            // returns all of them.
            val msgs = folder.messages.takeLast(50).asReversed()
            // No year is shown, and month names follow the device locale.
            val sdf = SimpleDateFormat("dd MMM HH:mm", Locale.getDefault())
            msgs.map { m ->
                val uid = folder.getUID(m)
                MailSummary(
                    uid = uid,
                    from = (m.from?.firstOrNull() as? InternetAddress)?.toUnicodeString() ?: "(Unknown)",
                    subject = m.subject ?: "(No subject)",
                    // Content that cannot be decoded, such as an unknown charset, gives no preview.
                    preview = try { extractPreview(m) } catch (e: IOException) { "" },
                    date = m.sentDate?.let { sdf.format(it) } ?: "",
                    unread = !m.isSet(Flags.Flag.SEEN)
                )
            }
        } finally {
            // Passing false leaves messages flagged deleted in place.
            folder.close(false)
            store.close()
        }
    }

    suspend fun fetchMessage(uid: Long, folderName: String): MailDetail = withContext(Dispatchers.IO) {
        val (store, folder) = openFolder(folderName, readWrite = true)
        try {
            // A UID that is not in this folder gives null and becomes an IllegalArgumentException.
            // The finally block still closes the connection.
            val msg = folder.getMessageByUID(uid) ?: throw IllegalArgumentException("Message not found")
            // The folder was opened read-write so this flag change can mark the message read on
            // the server as soon as it is fetched.
            msg.setFlag(Flags.Flag.SEEN, true)

            val sdf = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
            // Only the first sender and the first To recipient are shown. A missing header, or an
            // address that is not an InternetAddress, gives "(Unknown)".
            val fromAddr = (msg.from?.firstOrNull() as? InternetAddress)?.toUnicodeString() ?: "(Unknown)"
            val toAddr = (msg.getRecipients(Message.RecipientType.TO)?.firstOrNull() as? InternetAddress)?.toUnicodeString() ?: "(Unknown)"
        
            val content = parseMessageContent(msg)
            MailDetail(
                uid = folder.getUID(msg),
                from = fromAddr,
                to = toAddr,
                subject = msg.subject ?: "(No subject)",
                body = content.plainBody ?: content.htmlBody ?: "",
                date = msg.sentDate?.let { sdf.format(it) } ?: "",
                isHtml = content.isHtml,
                plainBody = content.plainBody,
                htmlBody = content.htmlBody,
                attachments = content.attachments
            )
        } finally {
            folder.close(false)
            store.close()
        }
    }

    /**
     * Returns the first line of a single-part text body, or of the first top-level text/plain part
     * of a multipart. Nested multiparts, HTML-only mail and other content give an empty string,
     * and so does a body whose first line is blank.
     */
    private fun extractPreview(msg: Message): String {
        val c = msg.content
        if (c is String) return c.lineSequence().firstOrNull() ?: ""
        if (c is Multipart) {
            // Look for a text/plain part
            for (i in 0 until c.count) {
                val part = c.getBodyPart(i)
                // The content type can carry parameters such as charset, so only the prefix is
                // compared.
                if (part.contentType.startsWith("text/plain", ignoreCase = true)) {
                    return part.content?.toString()?.lineSequence()?.firstOrNull() ?: ""
                }
            }
        }
        return ""
    }

    /**
     * Flags the message deleted and closes with expunge set, so the server removes it from the
     * folder. An unknown UID flags nothing, but the folder is still expunged.
     */
    suspend fun deleteMessage(uid: Long, folderName: String) = withContext(Dispatchers.IO) {
        val props = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.host", creds.imapHost)
            put("mail.imaps.port", creds.imapPort.toString())
            put("mail.imaps.ssl.enable", "true")
            // The server's certificate must name the host connected to.
            put("mail.imaps.ssl.checkserveridentity", "true")
        }
        val session = Session.getInstance(props, null)
        val store = session.getStore("imaps")
        store.connect(creds.imapHost, creds.username, creds.password)
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_WRITE)

        val uidFolder = folder as UIDFolder
        val msg = uidFolder.getMessageByUID(uid)
        msg?.setFlag(Flags.Flag.DELETED, true)
        folder.close(true)
        store.close()
    }

    /**
     * Clears the seen flag so the message reads as unread again. An unknown UID changes nothing.
     */
    suspend fun markUnread(uid: Long, folderName: String) = withContext(Dispatchers.IO) {
        val props = Properties().apply {
            put("mail.store.protocol", "imaps")
            put("mail.imaps.host", creds.imapHost)
            put("mail.imaps.port", creds.imapPort.toString())
            put("mail.imaps.ssl.enable", "true")
            // The server's certificate must name the host connected to.
            put("mail.imaps.ssl.checkserveridentity", "true")
        }
        val session = Session.getInstance(props, null)
        val store = session.getStore("imaps")
        store.connect(creds.imapHost, creds.username, creds.password)
        val folder = store.getFolder(folderName)
        folder.open(Folder.READ_WRITE)

        val uidFolder = folder as UIDFolder
        val msg = uidFolder.getMessageByUID(uid)
        msg?.setFlag(Flags.Flag.SEEN, false)
        folder.close(false)
        store.close()
    }

    /**
     * Result of walking one message: the joined text bodies, which of them to display, and every
     * attachment found.
     */
    private data class ParsedContent(
        val isHtml: Boolean,
        val plainBody: String?,
        val htmlBody: String?,
        val attachments: List<MailAttachmentDisplay>
    )

    /**
     * Walks the MIME tree depth first, starting from the message itself, and collects parts in
     * document order.
     */
    private fun parseMessageContent(msg: Message): ParsedContent {
        val plainParts = mutableListOf<String>()
        val htmlParts = mutableListOf<String>()
        val attachments = mutableListOf<MailAttachmentDisplay>()

        /**
         * Sorts one part. String text/plain and text/html content becomes body text, and
         * multiparts recurse into each child. Other parts become attachments when marked
         * attachment or inline, or when not text. A text/plain part with attachment disposition
         * still counts as body text, because the type checks come first.
         */
        fun handlePart(part: Part) {
            val disposition = part.disposition
            // Lowercasing lets the prefix checks match mixed-case headers. A missing type is
            // treated as application/octet-stream, which counts as not text.
            val contentType = part.contentType?.lowercase() ?: "application/octet-stream"
            
            // The try wraps each part separately, so one part that fails is skipped while its
            // siblings are still processed.
            try {
                val content = part.content
                if (content is String) {
                    when {
                        contentType.startsWith("text/plain") -> {
                            plainParts.add(content)
                        }
                        contentType.startsWith("text/html") -> {
                            htmlParts.add(content)
                        }
                        disposition != null && (disposition.equals(Part.ATTACHMENT, ignoreCase = true) || disposition.equals(Part.INLINE, ignoreCase = true)) -> {
                            attachments.add(
                                MailAttachmentDisplay(
                                    fileName = part.fileName ?: "attachment",
                                    mimeType = contentType.substringBefore(";").trim(),
                                    sizeBytes = content.toByteArray().size.toLong(),
                                    bytes = content.toByteArray()
                                )
                            )
                        }
                    }
                } else if (content is Multipart) {
                    // Each child goes through the same rules, so nested alternatives and
                    // attachments are flattened into the same three lists.
                    for (i in 0 until content.count) {
                        handlePart(content.getBodyPart(i))
                    }
                } else if (disposition != null && (disposition.equals(Part.ATTACHMENT, ignoreCase = true) || disposition.equals(Part.INLINE, ignoreCase = true)) || !contentType.startsWith("text/")) {
                    // Any other content is read raw from the part as an attachment
                    val bytes = part.inputStream.readBytes()
                    attachments.add(
                        MailAttachmentDisplay(
                            fileName = part.fileName ?: "attachment",
                            mimeType = contentType.substringBefore(";").trim(),
                            sizeBytes = bytes.size.toLong(),
                            bytes = bytes
                        )
                    )
                }
            } catch (e: Exception) {
                // Ignore exceptions parsing individual parts
            }
        }

        handlePart(msg)

        /**
         * Several text parts are joined in order. No text parts gives null rather than an empty
         * string.
         */
        val finalPlain = if (plainParts.isNotEmpty()) plainParts.joinToString("\n") else null
        /**
         * HTML fragments are joined with <br> so they stay separate when rendered.
         */
        val finalHtml = if (htmlParts.isNotEmpty()) htmlParts.joinToString("<br>") else null
        
        /**
         * HTML wins unless the plain text is strictly longer. With 120 plain and 300 HTML
         * characters isHtml is true, with 500 plain and 300 HTML it is false, and with no HTML it
         * is always false.
         */
        val isHtml = finalHtml != null && (finalPlain == null || finalHtml.length >= finalPlain.length)

        return ParsedContent(
            isHtml = isHtml,
            plainBody = finalPlain,
            htmlBody = finalHtml,
            attachments = attachments
        )
    }
}
