/*
 * Serializable counts record; every field has a default, so absent JSON keys decode to zeros and a
 * fixed place label.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HomeStatsDto(
    val place: String = "Вся Россия",
    val citySlug: String = "",
    val stock: Int = 0,
    val reserved: Int = 0,
    val sold: Int = 0,
    val yards: Int = 0,
)
