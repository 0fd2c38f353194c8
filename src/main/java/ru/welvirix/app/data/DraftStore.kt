/*
 * Keeps one PartDraft as JSON in a single file in the app's files directory, and save, load and
 * clear all act on that file.
 */
package ru.welvirix.app.data

import android.content.Context
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/** Черновик в файле — переживает перезапуск приложения. */
class DraftStore(context: Context) {
    private val file = File(context.filesDir, "part-draft.json")
    private val json = Json { ignoreUnknownKeys = true }

    fun load(): PartDraft? = file.takeIf { it.exists() }?.let {
        // A missing file and unreadable JSON both give null.
        runCatching { json.decodeFromString<PartDraft>(it.readText()) }.getOrNull()
    }

    fun save(draft: PartDraft) = file.writeText(json.encodeToString(draft))

    /** Очищает черновик и удаляет сохранённые фото. */
    fun clear() {
        // The photo paths come from the saved draft, so this must run before the file is deleted;
        // failed photo deletions are ignored.
        load()?.photoPaths?.forEach { runCatching { File(it).delete() } }
        file.delete()
    }
}
