/*
 * Serializable model record; all three fields have defaults, so absent keys still decode.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StockModelDto(
    val slug: String = "",
    val name: String = "",
    val count: Int = 0,
)
