package app.actions

import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import ru.welvirix.app.DonorApp
import ru.welvirix.app.MainActivity

// The overlays of the later phases. AppContent calls each of them inside its full-screen Box, above
// the scaffold and below the menu, tour, toast and splash; each draws its layers from AppStates.

@Composable
fun BuyerCatalogOverlays(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // Filled by "Buyer: catalog with filters, part detail, favourites, report, call and part requests"
}

@Composable
fun BuyerAccountOverlays(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // Filled by "Buyer: login and account, watches, purchases, alerts, city and settings"
}

@Composable
fun BuyerDirectoryOverlays(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // Filled by "Buyer: yard directory, public yard pages, help, suggestions and the guided tour"
}

@Composable
fun YardOverlays(s: AppStates, app: DonorApp, activity: MainActivity, scope: CoroutineScope) {
    // Filled by "Yard mode: login, registration, inventory, part editor with photos and publishing, requests and profile"
}
