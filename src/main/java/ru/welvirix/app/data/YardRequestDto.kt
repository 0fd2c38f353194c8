/*
 * Holds one yard request as decoded by kotlinx.serialization, with any nested part data kept as a
 * PartStub.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/**
 * Only id and number must be present when decoding; any absent key takes its default, so status
 * becomes NEW.
 */
@Serializable
data class YardRequestDto(
    val id:           Int,
    val number:       Int,
    val status:       String   = "NEW",
    val result:       String?  = null,
    val name:         String   = "",
    val buyerScore:   String   = "",
    val phone:        String   = "",
    val message:      String   = "",
    val customText:   String   = "",
    val part:         PartStub? = null,
    val createdAt:    String   = ""
)
