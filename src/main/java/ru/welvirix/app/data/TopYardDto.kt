package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/**
 * Один двор Топа. Все поля с дефолтом.
 */
@Serializable
data class TopYardDto(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    val city: String = "",
    val logoUrl: String? = null,
    /** Число сделок. */
    val deals: Int = 0,
    /** Средняя оценка по двору; может быть null. */
    val average: Double? = null,
    val presenceOnline: Boolean = false,
    val presenceText: String = "",
)
