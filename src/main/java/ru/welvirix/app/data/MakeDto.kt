/*
 * Decoding needs slug and name; an absent hint becomes null and absent models an empty list.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MakeDto(
    val slug: String,
    val name: String,
    val hint: String? = null,
    val models: List<ModelDto> = emptyList(),
)
