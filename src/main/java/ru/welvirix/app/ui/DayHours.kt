package ru.welvirix.app.ui

import kotlinx.serialization.Serializable

@Serializable
data class DayHours(val open: Boolean, val from: String, val to: String) {
    /** Текст ошибки, если время не разобрано или «до» не позже «с»; иначе (и для закрытого дня) null. */
    val problem: String?
        get() {
            if (!open) return null
            val f = clockMinutes(from)
            val t = clockMinutes(to)
            // Equal times also count as an error, so a zero-length open day is rejected.
            if (f == null || t == null || t <= f) return "${from}–${to}: «до» должно быть позже «с»"
            return null
        }
}
