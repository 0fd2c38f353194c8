/*
 * Carries a profile record with contact, schedule and review fields, decoded by
 * kotlinx.serialization.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to it; a missing review becomes
 * APPROVED.
 */
@Serializable
data class MeDto(
    val id: Int = 0,
    val name: String = "",
    val email: String? = null,
    val emailVerified: Boolean = true,
    val review: String = "APPROVED",
    val reviewNote: String = "",
    val phone: String = "",
    val city: String = "",
    val address: String = "",
    val hours: String = "",
    val hasSchedule: Boolean = false,
    val logoUrl: String? = null,
)
