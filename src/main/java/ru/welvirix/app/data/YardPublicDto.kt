package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/** Публичная витрина пункта приёма. */
@Serializable
data class YardPublicDto(
    val slug: String = "",
    val name: String = "",
    val city: String = "",
    val address: String = "",
    val hours: String = "",
    val phone: String = "",
    val logoUrl: String? = null,
    val openLabel: String = "",
    val schedule: String = "",
    val presenceOnline: Boolean = false,
    val presenceText: String = ""
)
