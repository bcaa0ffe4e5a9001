/*
 * Tracks a loading flag, plus an optional result label and optional error text.
 */
package com.galnetec.neuralmail

data class MailAnalysisState(
    val loading: Boolean = false,
    val label: String? = null,
    val error: String? = null
)
