/*
 * Wraps the make list; a payload without a makes key decodes to an empty list.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MakesResponse(val makes: List<MakeDto> = emptyList())
