/*
 * Wraps a list of buyer deals; an absent deals key decodes to an empty list.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BuyerDealsResponse(
    val deals: List<BuyerDealDto> = emptyList(),
)
