/*
 * Publishes the stored part draft in the background. It loads the draft from the app's draft store
 * and reports an "uploading" stage with the photo count as progress. It then sends the draft and
 * its photo files through donorApi, clears the store and returns the new part's id as output data.
 * A network IOException asks WorkManager for a retry until MAX_ATTEMPTS runs are used, any other
 * exception fails the work, and cancellation is rethrown.
 */
package ru.welvirix.app.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import ru.welvirix.app.DonorApp

/**
 * Публикует сохранённый черновик детали (уникальная работа "publish-part-draft", её ставит
 * PublishDraftAction): отправляет деталь с фото на портал и очищает черновик. Сбой сети — повтор
 * позже (не больше MAX_ATTEMPTS попыток), любая другая ошибка — отказ.
 */
class PublishDraftWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // The cast needs the application to be DonorApp; any other application class throws
        // ClassCastException here.
        val app = applicationContext as DonorApp
        val draft = app.draftStore.load()
        // A missing draft fails at once rather than retrying, because a later run would find the
        // same empty store.
        if (draft == null) {
            Log.w(TAG, "черновика нет, публиковать нечего")
            return Result.failure()
        }
        val files = draft.photoPaths.map(::File)
        setProgress(Data.Builder().putString(STAGE, "uploading").putInt(PHOTOS, files.size).build())
        return try {
            val part = app.donorApi.publishPart(draft, files)
            // The store is cleared only after publishPart returns, so a failed upload leaves the
            // draft for the next attempt.
            app.draftStore.clear()
            Log.i(TAG, "деталь опубликована: №${part.id}")
            Result.success(Data.Builder().putInt(PART_ID, part.id).build())
        } catch (e: CancellationException) {
            // This must come before the broader catches, or the Exception branch would turn a
            // cancelled run into a failure.
            throw e
        } catch (e: IOException) {
            // runAttemptCount is 0 on the first run, so with MAX_ATTEMPTS 5 the runs counted 0 to
            // 3 retry, and the run counted 4 fails because 4 + 1 >= 5.
            if (runAttemptCount + 1 >= MAX_ATTEMPTS) {
                Log.e(TAG, "публикация не удалась после $MAX_ATTEMPTS попыток", e)
                return Result.failure()
            }
            Log.w(TAG, "сеть недоступна, публикация будет повторена: ${e.message}")
            Result.retry()
        } catch (e: Exception) {
            Log.e(TAG, "публикация не удалась", e)
            Result.failure()
        }
    }

    companion object {
        private const val TAG = "PublishDraftWorker"
        const val STAGE = "stage"
        const val PHOTOS = "photos"
        const val PART_ID = "partId"
        /** После стольких сетевых сбоев подряд черновик остаётся неопубликованным. */
        const val MAX_ATTEMPTS = 5
    }
}
