/*
 * Holds the inbox loading flag, the fetched mail summaries and optional error text.
 */
package com.galnetec.neuralmail

import com.galnetec.neuralmail.data.mail.MailSummary

data class InboxState(
    val loading: Boolean = false,
    val mails: List<MailSummary> = emptyList(),
    val error: String? = null
)
