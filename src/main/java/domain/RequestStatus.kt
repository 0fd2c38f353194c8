package domain

/** Статус заявки покупателя. */
enum class RequestStatus { NEW, IN_WORK, CLOSED }
