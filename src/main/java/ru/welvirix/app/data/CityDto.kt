package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/** Город из справочника. */
@Serializable
data class CityDto(
    val slug: String,
    val name: String,
    val region: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
)
