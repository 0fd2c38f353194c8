/*
 * Serializable wrapper around a list of favorite yards; when the yards key is absent on decode,
 * the list is empty.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class YardFavListDto(
    val yards: List<YardFavDto> = emptyList(),
)
