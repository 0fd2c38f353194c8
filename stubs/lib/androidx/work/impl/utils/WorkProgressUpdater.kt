/*
 * Stand-in for androidx.work.impl.utils.WorkProgressUpdater (WorkManager is not served by a
 * registry here). The update itself, run on the task executor, is the app's
 * PublishDraftAction kind 2: it stores the progress only while the work is RUNNING.
 */
package androidx.work.impl.utils

import android.content.Context
import androidx.work.Data
import androidx.work.Logger
import androidx.work.impl.WorkDatabase
import app.actions.PublishDraftAction
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class WorkProgressUpdater(
    @JvmField val mWorkDatabase: WorkDatabase,
    private val mTaskExecutor: Executor,
) {
    fun updateProgress(context: Context, id: UUID, data: Data): CompletableFuture<Void?> {
        val future = CompletableFuture<Void?>()
        mTaskExecutor.execute {
            try {
                PublishDraftAction(this, id, data, 2).invoke()
                future.complete(null)
            } catch (t: Throwable) {
                future.completeExceptionally(t)
            }
        }
        return future
    }

    companion object {
        @JvmField
        val TAG: String = Logger.tagWithPrefix("WorkProgressUpdater")
    }
}
