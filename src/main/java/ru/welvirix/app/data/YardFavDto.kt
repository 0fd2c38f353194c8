package ru.welvirix.app.data

import kotlinx.serialization.Serializable

// === Favorites DTOs ===


@Serializable
data class YardFavDto(
    val name: String = "",
    val city: String = "",
    val notifyNew: Boolean = false,
)
