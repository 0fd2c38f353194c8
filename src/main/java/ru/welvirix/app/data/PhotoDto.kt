/*
 * Serializable photo record; when keys are absent, id and position decode as zero, placeholder as
 * true and url as null.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhotoDto(
    val id: Int = 0,
    val position: Int = 0,
    val placeholder: Boolean = true,
    val url: String? = null,
)
