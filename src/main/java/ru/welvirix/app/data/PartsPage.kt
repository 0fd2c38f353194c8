/*
 * Serializable page of parts: a total count plus a list of PartDto, defaulting to zero and an
 * empty list.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PartsPage(
    val total: Int = 0,
    val parts: List<PartDto> = emptyList(),
)
