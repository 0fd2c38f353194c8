/*
 * Wraps a list of watches; a missing watches key decodes as an empty list.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WatchListDto(val watches: List<WatchDto> = emptyList())
