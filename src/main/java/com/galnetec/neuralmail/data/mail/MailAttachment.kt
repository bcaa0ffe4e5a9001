/*
 * Holds one attachment's file name, MIME type and raw content bytes.
 */
package com.galnetec.neuralmail.data.mail

data class MailAttachment(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray
)
