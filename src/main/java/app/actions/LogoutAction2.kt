package app.actions

import ru.welvirix.app.DonorApp

suspend fun logoutAction2(app: DonorApp) {
    // Exceptions propagate, unlike in the favorite actions, which catch everything.
    app.donorApi.logout()
}
