/*
 * Fetches the yard's requests and returns an empty list on any failure.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun loadYardRequests(app: DonorApp): List<ru.welvirix.app.data.RequestEventDto> = try {
    app.donorApi.yardRequests()
} catch (_: Throwable) {
    emptyList()
}
