/*
 * Holds one serializable page of a yard's parts and makes, where missing fields decode to defaults
 * such as page 1 of 1.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class YardPageDto(
    val yard: YardPublicDto = YardPublicDto(),
    val total: Int = 0,
    val page: Int = 1,
    val pages: Int = 1,
    val makes: List<StockMakeDto> = emptyList(),
    val parts: List<PartDto> = emptyList(),
)
