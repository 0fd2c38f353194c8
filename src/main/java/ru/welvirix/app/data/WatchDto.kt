/*
 * Holds one watch entry for kotlinx serialization, with defaults for any missing field.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchDto(
    val id: Int = 0,
    val label: String = "",
    val paused: Boolean = false,
)
