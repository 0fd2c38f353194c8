// Stand-in for the RuStore SDK's ru.rustore.sdk.core.tasks.OnFailureListener (not served by any
// registry): receives the error of a failed task.
package ru.rustore.sdk.core.tasks

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}
