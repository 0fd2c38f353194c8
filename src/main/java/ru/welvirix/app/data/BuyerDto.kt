package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/** Профиль покупателя */
@Serializable
data class BuyerDto(
    val id: Int = 0,
    val email: String = "",
    val name: String = "",
    val phone: String = "",
    val citySlug: String = "",
    val avatarUrl: String? = null
)
