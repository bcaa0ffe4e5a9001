/*
 * Sends one mail over SMTP using the stored credentials, with the blocking work on the IO
 * dispatcher. Each call builds a fresh Properties and an authenticated Session. It then builds a
 * MimeMessage whose content is a multipart: the text part first, then one part per attachment in
 * list order. Transport.send connects, logs in through the Authenticator and delivers the message,
 * and its exceptions reach the caller.
 */
package com.galnetec.neuralmail.data.mail

import java.util.Properties

import javax.activation.DataHandler
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SmtpMailClient(private val creds: MailCredentials) {

    /**
     * The caller is suspended until Transport.send returns, and a failed send is not retried.
     */
    suspend fun sendMail(
        to: String,
        subject: String,
        body: String,
        attachments: List<MailAttachment> = emptyList()
    ) = withContext(Dispatchers.IO) {

        val props = Properties().apply {
            put("mail.smtp.host", creds.smtpHost)
            // Property values are read as strings, so the numeric port is converted; for example,
            // 587 becomes "587".
            put("mail.smtp.port", creds.smtpPort.toString())
            // This enables SMTP login, so the session asks the Authenticator below for the
            // username and password.
            put("mail.smtp.auth", "true")
            // Upgrades the connection with STARTTLS before the login is sent; a server that does
            // not offer it is refused, and its certificate must name the host.
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.starttls.required", "true")
            put("mail.smtp.ssl.checkserveridentity", "true")
        }

        // getInstance creates a new session on each call rather than reusing the shared default
        // one.
        val session = Session.getInstance(
            props,
            object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    return PasswordAuthentication(
                        creds.username,
                        creds.password
                    )
                }
            }
        )

        // sender address is built from the login name and the SMTP domain
        val fromAddress = InternetAddress(creds.username + "@" + creds.smtpDomain)

        val message = MimeMessage(session).apply {
            setFrom(fromAddress)

            // Because parsing is not strict, a comma-separated list is accepted, and two entries
            // become two TO recipients.
            setRecipients(
                Message.RecipientType.TO,
                InternetAddress.parse(to, false)
            )

            this.subject = subject

            // The text part is added before any attachment, so it is the first body part even when
            // the list is empty.
            val multipart = MimeMultipart().apply {
                // text body
                val textPart = MimeBodyPart().apply {
                    setText(body)
                }
                addBodyPart(textPart)

                // attachments
                attachments.forEach { attachment ->
                    val part = MimeBodyPart().apply {
                        // The given MIME type becomes the part's Content-Type.
                        dataHandler = DataHandler(
                            ByteArrayDataSource(
                                attachment.bytes,
                                attachment.mimeType
                            )
                        )
                        fileName = attachment.fileName
                    }
                    addBodyPart(part)
                }
            }

            // Because the content is a multipart, a mail without attachments is still
            // multipart/mixed, holding a single text part.
            setContent(multipart)
        }

        // A MessagingException thrown here propagates through withContext to the caller.
        Transport.send(message)
    }
}
