// Stand-in for CameraX's ImageAnalysis default config (ImageAnalysis.Defaults), under the name the
// code uses.
package app.dispatch

import android.util.Size

class AnalysisDefaults(
    @JvmField val resolution: Size,
    @JvmField val backpressureStrategy: Int,
    @JvmField val imageQueueDepth: Int,
)
