// Stand-in for CameraX's ImageAnalysis use case (androidx.camera.core), under the name the code
// uses. When bound, its camera offers [resolutionFilter] the supported sizes (a null answer keeps
// the default) and attaches it on the camera executor (DispatchRunnable opcode 0). The stand-in
// camera makes no frames, so [analyzer] (in the first commit the analyzer slot is the merged
// KeyBuilder class) receives none.
package app.dispatch

import android.util.Size
import common.AnalysisTarget
import java.util.concurrent.Executor

class AnalysisUseCase @JvmOverloads constructor(
    @JvmField val resolutionFilter: function.ResultFunction? = null,
    @JvmField val analyzer: KeyBuilder = KeyBuilder(0, false),
) : UseCase() {
    /** The size chosen when bound. */
    @Volatile
    var resolution: Size = DEFAULT_CONFIG?.resolution ?: Size(640, 480)
    @Volatile
    var target: AnalysisTarget? = null
        private set
    @Volatile
    var executor: Executor? = null
        private set

    fun attach(target: AnalysisTarget, executor: Executor, analyzer: KeyBuilder) {
        check(analyzer === this.analyzer) { "ImageAnalysis attached with another analyzer" }
        this.target = target
        this.executor = executor
    }

    fun detach() {
        target = null
        executor = null
    }

    companion object {
        /** Backpressure 0 keeps only the latest frame; the queue holds 6. */
        @JvmField
        val DEFAULT_CONFIG: AnalysisDefaults? = AnalysisDefaults(Size(640, 480), 0, 6)
    }
}
