/*
 * Pairs a search issue's text with a flag for whether retrying applies.
 */
package com.brimevo.cuadra.ui

data class SearchIssue(val text: String, val canRetry: Boolean)
