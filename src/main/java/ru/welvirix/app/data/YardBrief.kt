package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/** Краткие сведения о дворе. */
@Serializable
data class YardBrief(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    val phone: String = "",
    val email: String? = null,
    val address: String = "",
    val hours: String = "",
    val logoUrl: String? = null,
    val presenceOnline: Boolean = false,
    val presenceText: String = "",
)
