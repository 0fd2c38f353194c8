/*
 * Holds the editable fields for a part, and every field has a default, so keys left out of the
 * input decode without error.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/**
 * Year and price are plain strings, so text is kept exactly as entered and never parsed.
 */
@Serializable
data class PartDraft(
    val title: String = "",
    val oem: String = "",
    val make: String = "",
    val model: String = "",
    val year: String = "",
    val price: String = "",
    val condition: String = "Оригинал, б/у",
    val category: String = "HEADLIGHT",
    val comment: String = "",
    val photoPaths: List<String> = emptyList(),
    val publish: Boolean = true
)
