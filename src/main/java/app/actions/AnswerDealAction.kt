package app.actions

import ru.welvirix.app.DonorApp

/**
 * Null means success; otherwise the thrown error's message is returned.
 */
suspend fun answerDeal(app: DonorApp, dealId: Int, answer: String): String? = try {
    app.donorApi.answerDeal(dealId, answer)
    null
} catch (t: Throwable) {
    t.message
}
