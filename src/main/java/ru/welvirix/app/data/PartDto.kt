/*
 * Holds one part record decoded with kotlinx serialization and turns its raw status text into a
 * PartStatus value.
 */
package ru.welvirix.app.data

import kotlinx.serialization.Serializable
import model.PartStatus

/**
 * Every field except id has a default, so a payload that omits them still decodes; a missing
 * status reads as "STOCK".
 */
@Serializable
data class PartDto(
    val id: Int,
    val title: String = "",
    val href: String = "",
    val oem: String = "",
    val makeName: String = "",
    val modelName: String = "",
    val year: Int? = null,
    val engine: String = "",
    val categoryCode: String = "HEADLIGHT",
    val categoryLabel: String = "",
    val condition: String = "",
    val defects: List<String> = emptyList(),
    val price: Int = 0,
    val status: String = "STOCK",
    val statusLabel: String = "",
    val actionLabel: String = "",
    val comment: String = "",
    val urgent: Boolean = false,
    val cityName: String = "",
    val yard: YardBrief = YardBrief(),
    val photos: List<PhotoDto> = emptyList(),
) {
    /**
     * Worked out on each read and, having no backing field, never serialized; matching is exact,
     * so "sold" or any unknown text yields STOCK.
     */
    val partStatus: PartStatus
        get() = when (status) {
            "DRAFT" -> PartStatus.DRAFT
            "RESERVED" -> PartStatus.RESERVED
            "SOLD" -> PartStatus.SOLD
            "REMOVED" -> PartStatus.REMOVED
            else -> PartStatus.STOCK
        }
}
