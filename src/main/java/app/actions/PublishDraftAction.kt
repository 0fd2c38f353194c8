package app.actions

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import java.util.UUID
import ru.welvirix.app.DonorApp
import ru.welvirix.app.data.PartDraft
import ru.welvirix.app.work.PublishDraftWorker

/**
 * Each kind casts the constructor arguments to different types, so the arguments must match the
 * kind or a cast fails.
 */
class PublishDraftAction(val app: Any, val context: Any, val draftState: Any, val kind: Int) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val st = draftState as MutableState<PartDraft>
            // The publishing flag is set in the UI state before the draft is saved, so the screen
            // and the saved draft agree.
            val d = st.value.copy(publishing = true).also { st.value = it }
            (app as DonorApp).draftStore().save(d)
            (context as Context).publishDraft()
            Unit
        }
        1 -> {
            val st = draftState as MutableState<PartDraft>
            val d = st.value.copy(publishing = false).also { st.value = it }
            (app as DonorApp).draftStore().save(d)
            // Publishing is queued again only when title, make, model and price are all non-blank;
            // otherwise the draft is only saved with publishing cleared.
            if (d.title.isNotBlank() && d.make.isNotBlank() && d.model.isNotBlank() && d.price.isNotBlank()) {
                (context as Context).publishDraft()
            }
            Unit
        }
        else -> {
            // Обновление прогресса работы WorkManager (только для задачи в состоянии RUNNING).
            val updater = app as X2.o_2
            val id = context as UUID
            val workSpecId = id.toString()
            val data = draftState as N2.i_2
            val tag = X2.o_2.c
            N2.v_2.d().a(tag, "Updating progress for $id ($data)")
            val database: WorkDatabase = updater.a
            // The RUNNING check and the progress write both happen inside one transaction on the
            // work database.
            database.c()
            try {
                // A missing work spec means the worker already finished, so the call throws.
                val workSpec = database.t().h(workSpecId)
                    ?: throw IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.")
                if (workSpec.b == 2) {
                    val progress = W2.m_2(workSpecId, data)
                    val progressDao = database.s()
                    val progressDb: WorkDatabase = progressDao.a as WorkDatabase_Impl
                    progressDb.b()
                    progressDb.c()
                    try {
                        (progressDao.b as W2.b_2).m(progress)
                        progressDb.o()
                    } finally {
                        progressDb.k()
                    }
                } else {
                    N2.v_2.d()
                        .g(tag, "Ignoring setProgressAsync(...). WorkSpec ($workSpecId) is not in a RUNNING state.")
                }
                // This marks the transaction successful. On an error it is skipped, and the
                // transaction is only ended before the error is rethrown.
                database.o()
            } catch (e: Throwable) {
                try {
                    N2.v_2.d().c(tag, e, "Error updating Worker progress")
                    throw e
                } finally {
                    database.k()
                }
            }
            database.k()
            null
        }
    }
}

/** Ставит в очередь уникальную работу "publish-part-draft" для публикации черновика. */
private fun Context.publishDraft() {
    val builder = A2.k(PublishDraftWorker::class.java)
    val triggers = LinkedHashSet<Any?>()
    val constraints = N2.d_2(X2.e_2(null), 2, false, false, false, false, -1L, -1L, triggers.toSet())
    (builder.c as W2.p_2).j = constraints
    val request = builder.a()
    // Every draft uses the fixed name publish-part-draft, so all drafts share one unique work
    // slot.
    O2.r_2.b(this).a("publish-part-draft", request)
}
