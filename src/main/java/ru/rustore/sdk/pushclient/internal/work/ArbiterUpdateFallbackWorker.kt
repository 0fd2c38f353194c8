/*
 * Runs as a WorkManager coroutine job that refreshes the arbiter through the push client core, or
 * only logs a warning when the SDK has not been initialized. The nested factory builds a
 * WorkManager instance from the configured application's context.
 */
package ru.rustore.sdk.pushclient.internal.work

import androidx.work.WorkManager

import androidx.work.impl.WorkManagerImpl

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import ru.rustore.sdk.pushclient.core.InitChecks

import ru.rustore.sdk.pushclient.config.ConfigModule
import ru.rustore.sdk.pushclient.core.PushClientCore

internal class ArbiterUpdateFallbackWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val VERSION = 0
    }

    override suspend fun doWork(): ListenableWorker.Result {
        // Initialization is checked before the core is touched, so a job that fires before the
        // app's init call only logs and never calls getInstance.
        if (!InitChecks.isInitialized(PushClientCore.initState)) {
            Log.w(
                "VkpnsClientSdk",
                "Client SDK is not initialized, did you call init method in your Application class?"
            )
        } else {
            PushClientCore.updateArbiter(PushClientCore.getInstance())
        }

        // Success is returned on both paths, so WorkManager neither retries nor fails the job.
        return ListenableWorker.Result.success()
    }

    object ArbiterFactory {

        // Yields null when the config module is not initialized or the instance cannot be obtained.
        fun create(): WorkManager? {
            return try {
                val config = ConfigModule.pushConfig
                    ?: throw IllegalStateException("ConfigModule.init() must be called before accessing its members")
                WorkManagerImpl.getInstance(config.application.applicationContext)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
