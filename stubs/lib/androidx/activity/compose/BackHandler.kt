// Stand-in for androidx.activity.compose.BackHandler (not served by any registry): while composed and
// enabled, onBack receives the activity's Back instead of finishing it; the innermost handler wins.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val currentOnBack by rememberUpdatedState(onBack)
    val handler = remember { ComponentActivity.BackCallback { currentOnBack() } }
    SideEffect { handler.enabled = enabled }
    DisposableEffect(activity) {
        activity.backCallbacks += handler
        onDispose { activity.backCallbacks -= handler }
    }
}
