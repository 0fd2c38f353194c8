// Stand-in for androidx.activity.compose.setContent (not served by any registry): hosts the activity's
// content in one Compose desktop scene (ComposeHost) that the activity keeps as composeHost.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeHost?.close()
    composeHost = ComposeHost(this, content)
}
