// Stand-in for Android Compose's LocalContext and LocalConfiguration, which Compose desktop lacks:
// composition locals that the activity's Compose host provides.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is provided by the activity's host") }
val LocalConfiguration = staticCompositionLocalOf<Configuration> { error("LocalConfiguration is provided by the activity's host") }
