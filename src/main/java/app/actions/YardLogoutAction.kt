/*
 * Logs out through the API and lets errors propagate. logoutAndReset calls it on IO.
 */
package app.actions

import ru.welvirix.app.DonorApp

suspend fun yardLogout(app: DonorApp) {
    app.donorApi.logout()
}
