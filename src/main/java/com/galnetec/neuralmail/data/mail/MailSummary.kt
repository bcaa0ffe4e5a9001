/*
 * One list entry per message: sender, subject, preview, date and unread flag.
 */
package com.galnetec.neuralmail.data.mail

data class MailSummary(
    val uid: Long,
    val from: String,
    val subject: String,
    val preview: String,
    val date: String,
    val unread: Boolean
)
