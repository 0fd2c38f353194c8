/*
 * Stand-in for androidx.work.impl.WorkManagerImpl (WorkManager is not served by a registry here):
 * one WorkManager per process. Work specs and progress live in an in-memory WorkDatabase; a
 * greedy in-process scheduler starts due work on a background executor once its network
 * constraint holds; the worker's result is stored and the work is rescheduled (a retry comes back
 * after its back-off) through the app's DispatchRunnable opcode 3.
 */
package androidx.work.impl

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.Logger
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.WorkProgressUpdater
import app.dispatch.DispatchRunnable
import common.WorkId
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import scheduling.Scheduler
import scheduling.Schedulers
import workconfig.WorkConfiguration

/**
 * Runs enqueued one-time work inside this process. enqueueUniqueWork stores specs on the task
 * executor, GreedyScheduler starts work that is due on the worker pool, and Processor stores each
 * result before the work is rescheduled. Unlike WorkManager, nothing here outlives the process.
 */
class WorkManagerImpl private constructor(
    context: Context,
    val configuration: WorkConfiguration,
) : WorkManager() {
    val applicationContext: Context = context.applicationContext ?: context
    /**
     * This store lives in memory. WorkManager keeps its work specs in a SQLite database through
     * Room, so work enqueued there survives a process restart.
     */
    val workDatabase: WorkDatabase = WorkDatabase_Impl()
    private val processor = Processor()
    /**
     * This is only the in-process greedy scheduler. WorkManager also registers a system scheduler,
     * such as JobScheduler, which can start work after the process has died.
     */
    val schedulers: List<Scheduler> = listOf(GreedyScheduler())

    override fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest) {
        configuration.taskExecutor.execute {
            val dao = workDatabase.workSpecDao()
            val replaced: List<String>
            workDatabase.beginTransaction()
            try {
                val unfinished = dao.getUnfinishedWorkWithName(uniqueWorkName)
                if (unfinished.isNotEmpty() && existingWorkPolicy == ExistingWorkPolicy.KEEP) {
                    Logger.get().debug(TAG, "Keeping unfinished work $uniqueWorkName; ${work.id} is dropped")
                    replaced = emptyList()
                } else {
                    unfinished.forEach { dao.updateWorkSpec(it.copy(state = WorkInfo.State.CANCELLED)) }
                    replaced = unfinished.map { it.id }
                    dao.insertWorkSpec(work.workSpec.copy(lastEnqueueTime = configuration.clock()), uniqueWorkName)
                }
                workDatabase.setTransactionSuccessful()
            } finally {
                workDatabase.endTransaction()
            }
            replaced.forEach { id -> schedulers.forEach { it.cancel(id) } }
            Schedulers.schedule(configuration, workDatabase, schedulers)
        }
    }

    /** Creates and runs workers, and stores what they return. */
    private inner class Processor {
        private val running = ConcurrentHashMap<String, ListenableWorker>()

        fun startWork(id: String) = configuration.executor.execute { runWork(id) }

        fun stopWork(id: String) {
            running[id]?.let {
                Logger.get().debug(TAG, "Stopping work $id")
                it.stop()
            }
        }

        private fun runWork(id: String) {
            val dao = workDatabase.workSpecDao()
            val spec = workDatabase.runInTransaction {
                dao.getWorkSpec(id)?.takeIf { it.state == WorkInfo.State.ENQUEUED }
                    ?.copy(state = WorkInfo.State.RUNNING)?.also { dao.updateWorkSpec(it) }
            } ?: return
            val params = WorkerParameters(
                UUID.fromString(id), spec.input, spec.runAttemptCount,
                WorkProgressUpdater(workDatabase, configuration.taskExecutor),
            )
            val result: ListenableWorker.Result? = try {
                val worker = Class.forName(spec.workerClassName, true, WorkManagerImpl::class.java.classLoader)
                    .asSubclass(ListenableWorker::class.java)
                    .getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
                    .apply { isAccessible = true }
                    .newInstance(applicationContext, params)
                running[id] = worker
                try {
                    worker.startWork()
                } finally {
                    running.remove(id)
                }
            } catch (e: CancellationException) {
                null
            } catch (t: Throwable) {
                Logger.get().error(TAG, "Work ${spec.workerClassName} ($id) failed", t)
                ListenableWorker.Result.failure()
            }
            finish(spec, result)
        }

        /** Stores the result of RUNNING work; a stopped work (null result) waits for its next schedule. */
        private fun finish(spec: WorkSpec, result: ListenableWorker.Result?) {
            val dao = workDatabase.workSpecDao()
            val now = configuration.clock()
            workDatabase.runInTransaction {
                val current = dao.getWorkSpec(spec.id)
                if (current != null && current.state == WorkInfo.State.RUNNING) {
                    dao.updateWorkSpec(
                        when (result) {
                            is ListenableWorker.Result.Success -> current.copy(state = WorkInfo.State.SUCCEEDED, output = result.outputData)
                            is ListenableWorker.Result.Failure -> current.copy(state = WorkInfo.State.FAILED, output = result.outputData)
                            is ListenableWorker.Result.Retry -> current.copy(
                                state = WorkInfo.State.ENQUEUED, runAttemptCount = current.runAttemptCount + 1,
                                lastEnqueueTime = now, scheduleRequestedAt = WorkSpec.SCHEDULE_NOT_REQUESTED_YET,
                            )
                            else -> current.copy(state = WorkInfo.State.ENQUEUED, scheduleRequestedAt = WorkSpec.SCHEDULE_NOT_REQUESTED_YET)
                        }
                    )
                }
                workDatabase.workProgressDao().delete(spec.id)
            }
            Logger.get().info(TAG, "Worker result ${result ?: "STOPPED"} for ${spec.workerClassName} (${spec.id})")
            configuration.taskExecutor.execute(
                DispatchRunnable(schedulers, WorkId(spec.id, spec.generation), configuration, workDatabase, 3)
            )
        }
    }

    /** Starts each work when its delay or back-off is over and its network constraint holds. */
    private inner class GreedyScheduler : Scheduler {
        private val pending = ConcurrentHashMap<String, ScheduledFuture<*>>()

        override fun schedule(vararg workSpecs: WorkSpec) {
            for (spec in workSpecs) {
                if (spec.state != WorkInfo.State.ENQUEUED) continue
                val delay = (spec.calculateNextRunTime() - configuration.clock()).coerceAtLeast(0)
                pending[spec.id] = timer.schedule({ startWhenAllowed(spec.id) }, delay, TimeUnit.MILLISECONDS)
            }
        }

        private fun startWhenAllowed(id: String) {
            val spec = workDatabase.workSpecDao().getWorkSpec(id)
            if (spec == null || spec.state != WorkInfo.State.ENQUEUED) {
                pending.remove(id)
                return
            }
            val networkMet = try {
                spec.constraints.isNetworkMet(applicationContext)
            } catch (e: SecurityException) {
                Logger.get().warning(TAG, "Network state not readable; starting $id")
                true
            }
            if (!networkMet) {
                Logger.get().debug(TAG, "Network constraint not met for $id; checking again later")
                // Here an unmet network constraint is polled again every 30 seconds. WorkManager
                // instead listens for network changes and starts the work when a network arrives.
                pending[id] = timer.schedule({ startWhenAllowed(id) }, CONSTRAINT_RECHECK_MILLIS, TimeUnit.MILLISECONDS)
                return
            }
            pending.remove(id)
            processor.startWork(id)
        }

        override fun cancel(workSpecId: String) {
            pending.remove(workSpecId)?.cancel(false)
            processor.stopWork(workSpecId)
        }
    }

    companion object {
        private val TAG = Logger.tagWithPrefix("WorkManagerImpl")
        private const val CONSTRAINT_RECHECK_MILLIS = 30_000L

        @Volatile
        private var instance: WorkManagerImpl? = null

        private val timer = Executors.newSingleThreadScheduledExecutor(daemonThreads("WM-timer"))

        private fun daemonThreads(prefix: String): ThreadFactory {
            val count = AtomicInteger()
            return ThreadFactory { r -> Thread(r, "$prefix-${count.getAndIncrement()}").apply { isDaemon = true } }
        }

        private fun defaultConfiguration(): WorkConfiguration {
            val workers = (Runtime.getRuntime().availableProcessors() - 1).coerceIn(2, 4)
            return WorkConfiguration(
                executor = Executors.newFixedThreadPool(workers, daemonThreads("WM-worker")),
                taskExecutor = Executors.newSingleThreadExecutor(daemonThreads("WM-task")),
            )
        }

        /** The process's WorkManager; a new application (a new process, or a new test) gets a new one. */
        @JvmStatic
        fun getInstance(context: Context): WorkManagerImpl {
            val app = context.applicationContext ?: context
            // A different application context gets a new instance here. WorkManager keeps one
            // instance per process once it is initialized.
            return instance?.takeIf { it.applicationContext === app } ?: synchronized(this) {
                instance?.takeIf { it.applicationContext === app }
                    ?: WorkManagerImpl(app, defaultConfiguration()).also { instance = it }
            }
        }
    }
}
