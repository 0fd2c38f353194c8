/*
 * Decodes a models list, which defaults to empty when the key is absent.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ModelsResponse(
    val models: List<ModelDto> = emptyList()
)
