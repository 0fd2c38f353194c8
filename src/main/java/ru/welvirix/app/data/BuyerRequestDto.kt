/*
 * Serializable buyer request whose defaults let absent fields deserialize; requestStatus turns the
 * raw status string into RequestStatus.
 */
package ru.welvirix.app.data

import domain.RequestStatus
import kotlinx.serialization.Serializable

/** Запрос покупателя */
@Serializable
data class BuyerRequestDto(
    val id: Int,
    val number: Int,
    val status: String = "NEW", // NEW, IN_WORK, CLOSED
    val result: String? = null,
    val label: String = "",
    val hint: String = "",
    val phone: String = "",
    val message: String = "",
    val customText: String = "",
    val part: PartStub? = null,
    val yard: YardBrief = YardBrief()
) {
    /**
     * Has no backing field, so it is not serialized. Matching is case-sensitive: anything but
     * "IN_WORK" or "CLOSED" (e.g. "closed") becomes NEW.
     */
    val requestStatus: RequestStatus
        get() = when (status) {
            "IN_WORK" -> RequestStatus.IN_WORK
            "CLOSED" -> RequestStatus.CLOSED
            else -> RequestStatus.NEW
        }
}
