/*
 * Holds attachment name, MIME type and content bytes, plus an explicit size in bytes.
 */
package com.galnetec.neuralmail.data.mail

data class MailAttachmentDisplay(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val bytes: ByteArray
)
