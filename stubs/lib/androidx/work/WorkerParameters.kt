/*
 * Stand-in for androidx.work.WorkerParameters (WorkManager is not served by a registry here): what
 * WorkManager hands a worker it creates.
 */
package androidx.work

import androidx.work.impl.utils.WorkProgressUpdater
import java.util.UUID

class WorkerParameters(
    val id: UUID,
    val inputData: Data,
    val runAttemptCount: Int,
    val progressUpdater: WorkProgressUpdater,
)
