package ru.welvirix.app.data

import kotlinx.serialization.Serializable

/** Ответ на создание заявки: { id, number }. */
@Serializable
data class CreatedRequest(val id: Int = 0, val number: Int = 0)
