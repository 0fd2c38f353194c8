/*
 * Decoded authentication reply where only accessToken is required; any field missing from the
 * payload takes the default shown.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val emailVerified: Boolean = true,
    val review: String = "APPROVED",
    val reviewNote: String = "",
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresAt: String? = null,
    val yard: YardBrief = YardBrief(),
)
