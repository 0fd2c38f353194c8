/*
 * Serializable yard record in which every field has a default, so absent keys decode to zero,
 * empty strings or a placeholder label.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class YardListDto(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    val city: String = "",
    val address: String = "",
    val label: String = "Нет оценок",
    val parts: List<PartDto> = emptyList(),
)
