/*
 * Describes one buyer deal for kotlinx.serialization; every property has a default, so absent keys
 * still decode, and stars stays null when unset.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BuyerDealDto(
    val id: Int = 0,
    val status: String = "",
    val partTitle: String = "",
    val yardName: String = "",
    val canAnswer: Boolean = false,
    val canRate: Boolean = false,
    val stars: Int? = null,
    val text: String = "",
)
