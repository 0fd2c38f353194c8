package ru.welvirix.app.ui

/**
 * @property label текст шага.
 * @property ok шаг выполнен.
 * @property action необязательное действие к шагу.
 * @property note необязательное пояснение к шагу.
 * @property onClick обработчик нажатия, если есть.
 */
internal data class LaunchStep(
    val label: String,
    val ok: Boolean,
    val action: String? = null,
    val note: String? = null,
    val onClick: (() -> Unit)? = null,
)
