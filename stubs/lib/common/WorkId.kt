/* Stand-in for androidx.work.impl.model.WorkGenerationalId, under the name the app uses (WorkManager is not served by a registry here). */
package common

data class WorkId(val workSpecId: String, val generation: Int)
