package app.actions

import ru.welvirix.app.DonorApp

/**
 * Null means success; otherwise the thrown error's message, or the error itself when it has none.
 */
suspend fun answerDeal(app: DonorApp, dealId: Int, answer: String): String? = try {
    app.donorApi.answerDeal(dealId, answer)
    null
} catch (t: Throwable) {
    t.message ?: t.toString()
}
