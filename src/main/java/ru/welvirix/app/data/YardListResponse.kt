/*
 * Wraps a serializable yard list, empty when the field is missing.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class YardListResponse(val yards: List<YardListDto> = emptyList())
