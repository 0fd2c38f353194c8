/*
 * Serializable wrapper whose only field, part, holds one decoded PartDto.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PartResponse(val part: PartDto)
