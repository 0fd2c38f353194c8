/*
 * Holds one help question and its answer, tagged with an id and section.
 */
package ru.welvirix.app.ui

import kotlinx.serialization.Serializable

/**
 * Needed so HelpFile, which holds a list of these, can be serialized.
 */
@Serializable
data class HelpItem(
    val id: String,
    val section: String,
    val question: String,
    val answer: String,
)
