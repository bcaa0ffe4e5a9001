/*
 * Holds username, password and server settings for one mail account.
 */
package com.galnetec.neuralmail.data.mail

/**
 * Port 993 is the standard IMAP-over-TLS port, and 587 is SMTP submission.
 */
data class MailCredentials(
    val host: String = "acme-post.example",
    val username: String,
    val password: String,
    val imapPort: Int = 993,
    val smtpPort: Int = 587,
    val imapHost: String = "imap.acme-post.example",
    val smtpHost: String = "mail.acme-post.example",
    val smtpDomain: String = "acme-post.example"
)
