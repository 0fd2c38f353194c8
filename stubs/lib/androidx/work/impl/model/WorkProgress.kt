/* Stand-in for androidx.work.impl.model.WorkProgress (WorkManager is not served by a registry here): the progress row of a running work. */
package androidx.work.impl.model

import androidx.work.Data

class WorkProgress(val workSpecId: String, val progress: Data)
