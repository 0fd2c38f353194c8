/*
 * Wraps the city list for JSON decoding; an absent cities field yields an empty list.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CitiesResponse(val cities: List<CityDto> = emptyList())
