// Stand-in for androidx.activity.compose.setContent (not served by any registry).
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    TODO("Start the app: MainActivity, the Compose host, AppContent and the start command")
}
