/*
 * Decodes a list of BuyerRequestDto, which is empty when the requests key is absent.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MyRequestsResponse(
    val requests: List<BuyerRequestDto> = emptyList()
)
