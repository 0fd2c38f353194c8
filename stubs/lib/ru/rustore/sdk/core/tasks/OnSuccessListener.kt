// Stand-in for the RuStore SDK's ru.rustore.sdk.core.tasks.OnSuccessListener (not served by any
// registry): receives the result of a successful task.
package ru.rustore.sdk.core.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}
