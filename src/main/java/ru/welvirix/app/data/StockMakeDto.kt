/*
 * Serializable make record holding its models; every field has a default, so absent keys still
 * decode.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StockMakeDto(
    val slug: String = "",
    val name: String = "",
    val count: Int = 0,
    val models: List<StockModelDto> = emptyList(),
)
