/*
 * Holds recipient, subject and body text of a draft, each defaulting to empty.
 */
package com.galnetec.neuralmail

data class ComposeDraft(
    val to: String = "",
    val subject: String = "",
    val body: String = ""
)
