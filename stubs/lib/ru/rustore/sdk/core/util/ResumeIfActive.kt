/* Stand-in for ru.rustore.sdk.core.util.resumeIfActive (the RuStore push SDK is not served by a registry here). */
package ru.rustore.sdk.core.util

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Resumes with [value] unless the continuation was already cancelled or resumed. */
fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    if (isActive) resume(value)
}
