/*
 * Holds a slug and a name; neither has a default, so decoding needs both JSON keys.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ModelDto(
    val slug: String,
    val name: String,
)
