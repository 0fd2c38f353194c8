/*
 * Serializable part summary; each field has a default, so missing JSON keys decode as zero or
 * empty string.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PartStub(
    val id: Int = 0,
    val title: String = "",
    val href: String = "",
    val price: Int = 0,
)
