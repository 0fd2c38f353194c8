package ru.welvirix.app.ui

import kotlinx.serialization.Serializable

/** Справка: адрес для связи и список вопросов с ответами. */
@Serializable
data class HelpFile(
    val email: String = "",
    val items: List<HelpItem> = emptyList(),
)
