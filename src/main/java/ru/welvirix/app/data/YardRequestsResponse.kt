/*
 * Wraps the yard request list; if the requests key is missing, it decodes as an empty list.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class YardRequestsResponse(
    val requests: List<YardRequestDto> = emptyList()
)
