package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/**
 * Топ дворов: режим, заголовок, город, ссылка и список дворов.
 * `mode` по умолчанию — `hidden`.
 */
@Serializable
data class TopYardsDto(
    val mode: String = "hidden",
    val title: String = "",
    val cityName: String = "",
    val href: String = "",
    val yards: List<TopYardDto> = emptyList(),
)
