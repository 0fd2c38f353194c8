/* Stand-in for ru.rustore.sdk.reactive.single.Single and its operators, the RuStore reactive helpers (the RuStore push SDK is not served by a registry here): a value or error delivered once to a subscriber. */
package ru.rustore.sdk.reactive.single

import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class Single<T>(private val source: (emit: (Result<T>) -> Unit) -> Unit) {
    fun subscribe(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit) {
        val done = AtomicBoolean()
        source { result -> if (done.compareAndSet(false, true)) result.fold(onSuccess, onError) }
    }
}

/** A Single that turns an error into the value [fallback] gives for it. */
fun <T> Single<T>.onErrorReturn(fallback: (Throwable) -> T): Single<T> = Single { emit ->
    subscribe({ emit(Result.success(it)) }, { error -> emit(runCatching { fallback(error) }) })
}

/** Subscribes for the value; an error nobody handles is logged. */
fun <T> Single<T>.subscribe(onSuccess: (T) -> Unit) {
    subscribe(onSuccess) { Log.w("Single", "unhandled error", it) }
}
