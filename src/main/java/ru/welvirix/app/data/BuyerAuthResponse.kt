/*
 * Decoded buyer authentication reply; accessToken is required, while a missing emailVerified
 * decodes as false.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BuyerAuthResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val emailVerified: Boolean = false,
    val buyer: BuyerDto = BuyerDto(),
)
