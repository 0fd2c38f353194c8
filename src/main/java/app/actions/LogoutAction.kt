/*
 * Ends the buyer session; any error from the API call propagates to the caller.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun logout(app: DonorApp) {
    app.donorApi.buyerLogout()
}
