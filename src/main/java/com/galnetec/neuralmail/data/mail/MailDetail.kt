/*
 * Holds one full message: headers, a body with an HTML flag, optional plain and HTML versions, and
 * attachments.
 */
package com.galnetec.neuralmail.data.mail

data class MailDetail(
    val uid: Long,
    val from: String,
    val to: String,
    val subject: String,
    val body: String,
    val date: String,
    val isHtml: Boolean = false,
    val plainBody: String? = null,
    val htmlBody: String? = null,
    val attachments: List<MailAttachmentDisplay> = emptyList()
)
