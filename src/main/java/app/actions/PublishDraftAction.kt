/*
 * Handles draft publishing and Worker progress updates through one no-argument callback chosen by
 * kind. Kinds 0 and 1 copy the draft held in draftState with the publish flag set or cleared and
 * write the copy back to the state. They then save it in the app's draftStore and may enqueue the
 * single unique publish job through publishDraft. Any other kind treats its three fields as a
 * WorkProgressUpdater, a work id and progress Data, and stores that progress in the work database.
 */
package app.actions

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.Logger
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkProgress
import androidx.work.impl.utils.NetworkRequestCompat
import androidx.work.impl.utils.WorkProgressUpdater
import java.util.UUID
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.work.PublishDraftWorker

class PublishDraftAction(val app: Any, val context: Any, val draftState: Any, val kind: Int) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val st = draftState as MutableState<PartDraft>
            // The state is updated before the save, and the job is enqueued whatever the draft's
            // fields hold.
            val d = st.value.copy(publish = true).also { st.value = it }
            (app as DonorApp).draftStore.save(d)
            (context as Context).publishDraft()
            Unit
        }
        1 -> {
            val st = draftState as MutableState<PartDraft>
            val d = st.value.copy(publish = false).also { st.value = it }
            (app as DonorApp).draftStore.save(d)
            // Enqueues only when title, make, model and price are all non-blank; otherwise the
            // unpublished draft is only saved.
            if (d.title.isNotBlank() && d.make.isNotBlank() && d.model.isNotBlank() && d.price.isNotBlank()) {
                (context as Context).publishDraft()
            }
            Unit
        }
        else -> {
            // Обновление прогресса работы WorkManager (только для задачи в состоянии RUNNING).
            val updater = app as WorkProgressUpdater
            val id = context as UUID
            val workSpecId = id.toString()
            val data = draftState as Data
            val tag = WorkProgressUpdater.TAG
            Logger.get().debug(tag, "Updating progress for $id ($data)")
            val database: WorkDatabase = updater.mWorkDatabase
            database.beginTransaction()
            try {
                // If no spec is stored for the id, this throws, and the catch below logs the error
                // and rethrows it.
                val workSpec = database.workSpecDao().getWorkSpec(workSpecId)
                    ?: throw IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
                // Progress is stored only for RUNNING work; any other state just logs a warning,
                // and the outer transaction still commits.
                if (workSpec.state == WorkInfo.State.RUNNING) {
                    val progress = WorkProgress(workSpecId, data)
                    val progressDao = database.workProgressDao()
                    val progressDb: WorkDatabase = progressDao.__db as WorkDatabase_Impl
                    progressDb.assertNotSuspendingTransaction()
                    progressDb.beginTransaction()
                    try {
                        progressDao.__insertionAdapterOfWorkProgress.insert(progress)
                        progressDb.setTransactionSuccessful()
                    } finally {
                        progressDb.endTransaction()
                    }
                } else {
                    Logger.get()
                        .warning(tag, "Ignoring setProgressAsync(...). WorkSpec ($workSpecId) is not in a RUNNING state.")
                }
                database.setTransactionSuccessful()
            } catch (e: Throwable) {
                try {
                    Logger.get().error(tag, "Error updating Worker progress", e)
                    throw e
                } finally {
                    // On failure the outer transaction is ended here before the error propagates,
                    // so the endTransaction below runs only on success.
                    database.endTransaction()
                }
            }
            database.endTransaction()
            null
        }
    }
}

/** Ставит в очередь уникальную работу "publish-part-draft" для публикации черновика. */
private fun Context.publishDraft() {
    val builder = OneTimeWorkRequest.Builder(PublishDraftWorker::class.java)
    val triggers = LinkedHashSet<Constraints.ContentUriTrigger>()
    // Only a connected network is required; the four boolean flags are false and no content URI
    // triggers are set.
    val constraints = Constraints(NetworkRequestCompat(null), NetworkType.CONNECTED, false, false, false, false, -1L, -1L, triggers.toSet())
    builder.workSpec.constraints = constraints
    val request = builder.build()
    // REPLACE cancels any pending or running work under this name, so only the latest request
    // stays queued.
    WorkManagerImpl.getInstance(this).enqueueUniqueWork("publish-part-draft", ExistingWorkPolicy.REPLACE, request)
}
