/*
 * Runs one deferred action chosen by an integer opcode, with up to four untyped slots carrying its
 * arguments. Opcode 0 attaches an analysis use case. Opcodes 1 and 2 submit a capture request and
 * complete a Completer. Opcode 3 cancels and reschedules work, opcode 4 releases a texture
 * surface, and opcode 5 binds preview and analysis to the back camera. Opcodes 6 to 8 forward
 * capture callbacks, and every other value calls the crash reporter. The creator must put objects
 * of exactly the types that opcode's branch casts to into the matching slots, because a mismatch
 * only shows as a ClassCastException when run() executes.
 */
package app.dispatch

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Trace
import android.view.Surface
import androidx.lifecycle.LifecycleOwner
import androidx.work.impl.WorkDatabase
import cameracontrol.RequestSubmitter
import camerainterop.CaptureSubmitter
import capture.CaptureCallbackWrapper
import common.AnalysisTarget
import common.WorkId
import config.ConfigChecks
import config.MutableOptions
import config.OptionsConfig
import future.ProviderFuture
import futures.Completer
import futures.SafeFuture
import java.util.concurrent.Executor
import preview.CameraPreviewView
import preview.TextureSurfaceHolder
import provider.CameraProvider
import ru.ok.tracer.lite.crash.report.TracerCrashReportLite
import scheduling.Scheduler
import scheduling.Schedulers
import util.TraceUtil
import workconfig.WorkConfiguration

/**
 * Отложенное действие; что именно выполняется, задаёт [opcode].
 */
class DispatchRunnable : Runnable {
    /**
     * Chooses the branch in run(). Values 0 to 8 each have their own branch, and any other value
     * falls to the final else.
     */
    @JvmField
    val opcode: Int
    /**
     * The four slots are untyped, and their meaning changes with opcode. They are assigned once in
     * a constructor and only read by run().
     */
    @JvmField
    val owner: Any?
    @JvmField
    val payload1: Any?
    @JvmField
    val payload2: Any?
    @JvmField
    val extra: Any?

    constructor(owner: Any?, payload1: Any?, payload2: Any?, extra: Any?, opcode: Int) {
        this.opcode = opcode
        this.owner = owner
        this.payload1 = payload1
        this.payload2 = payload2
        this.extra = extra
    }

    /**
     * Builds the opcode 5 task. Note the slot mapping: the provider future goes in payload1, the
     * lifecycle owner in payload2, the analysis use case (nullable) in owner, and the preview view
     * in extra.
     */
    constructor(
        providerFuture: ProviderFuture?,
        lifecycleOwner: LifecycleOwner?,
        analysis: AnalysisUseCase?,
        previewView: CameraPreviewView?
    ) {
        this.opcode = 5
        this.payload1 = providerFuture
        this.payload2 = lifecycleOwner
        this.owner = analysis
        this.extra = previewView
    }

    override fun run() {
        when (this.opcode) {
            0 -> {
                (this.owner as AnalysisUseCase).attach(this.payload1 as AnalysisTarget, this.payload2 as Executor, this.extra as KeyBuilder)
            }
            1 -> {
                val captureRequest = this.payload1 as CaptureOptions
                val map = this.payload2 as Map<*, *>
                val completer = this.extra as Completer
                val submitter = this.owner as CaptureSubmitter
                // Only a RuntimeException from submit fails the completer. On success the
                // completer gets null. Any other Throwable escapes run() and leaves the completer
                // uncompleted.
                try {
                    submitter.target.submit(captureRequest, map)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            2 -> {
                val captureRequest = this.payload1 as CaptureOptions
                val map = this.payload2 as Map<*, *>
                val completer = this.extra as Completer
                val submitter = this.owner as RequestSubmitter
                // Same contract as opcode 1, but the submitter in owner is a RequestSubmitter
                // rather than a CaptureSubmitter.
                try {
                    submitter.target.submit(captureRequest, map)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            3 -> {
                val list = this.owner as List<Scheduler>
                // Cancels the work id on every scheduler before scheduling through the same list
                // again, so the old spec is dropped first. With an empty list nothing is
                // cancelled, and schedule still runs.
                val it = list.iterator()
                while (it.hasNext()) {
                    it.next().cancel((this.payload1 as WorkId).workSpecId)
                }
                Schedulers.schedule(
                    this.payload2 as WorkConfiguration,
                    this.extra as WorkDatabase,
                    list
                )
            }
            4 -> {
                val holder = this.owner as TextureSurfaceHolder
                CameraLog.debug("TextureViewImpl", "Safe to release surface.")
                // Any pending surface is closed and cleared before the Surface in payload1 is
                // released.
                val pendingSurface = holder.pendingSurface
                if (pendingSurface != null) {
                    pendingSurface.close()
                    holder.pendingSurface = null
                }
                (this.payload1 as Surface).release()
                // These are identity checks. The holder's future and request are cleared only if
                // they are still the instances captured in this task, so a newer one installed in
                // the meantime survives.
                if (holder.releaseFuture === this.payload2 as SafeFuture?) {
                    holder.releaseFuture = null
                }
                if (holder.surfaceRequest === this.extra as FeedFilterAction?) {
                    holder.surfaceRequest = null
                }
            }
            5 -> {
                run {
                    // Calls get() on the future to obtain the provider. It then builds a preview
                    // use case whose surface provider comes from the preview view in extra.
                    val cameraProvider = (this.payload1 as ProviderFuture).get() as CameraProvider
                    val previewConfig = PreviewBuilder(2)
                    // The builder's options are copied into a mutable config and validated before
                    // the use case is built from them.
                    val mutableConfig = OptionsConfig(MutableOptions.from(previewConfig.options))
                    ConfigChecks.validate(mutableConfig)
                    val builtPreview = PreviewUseCase(mutableConfig)
                    builtPreview.surfaceExecutor = PreviewUseCase.DEFAULT_EXECUTOR
                    builtPreview.setSurfaceProvider((extra as CameraPreviewView).getSurfaceProvider())

                    // Each beginSection is paired with endSection in a finally block, so trace
                    // sections stay balanced even if unbinding or binding throws.
                    Trace.beginSection(TraceUtil.sectionName("CX:unbindAll"))
                    try {
                        // The main-thread check and operating mode 0 come before unbindAll, which
                        // clears earlier bindings before the new bind.
                        TraceUtil.checkMainThread()
                        CameraProvider.setOperatingMode(cameraProvider, 0)
                        cameraProvider.lifecycleCameras.unbindAll()
                    } finally {
                        Trace.endSection()
                    }

                    val backCamera = CameraChooser.DEFAULT_BACK_CAMERA
                    Trace.beginSection(TraceUtil.sectionName("CX:bindToLifecycle"))
                    try {
                        val cameraRuntime = cameraProvider.cameraRuntime
                        // With no runtime the mode stays 0 and the next check passes. A runtime
                        // without a factory throws IllegalStateException.
                        var operatingMode = 0
                        if (cameraRuntime != null) {
                            val factory = cameraRuntime.factory
                            if (factory == null) {
                                throw IllegalStateException("CameraX not initialized yet.")
                            }
                            operatingMode = factory.coordinator.operatingMode
                        }
                        // A coordinator reporting mode 2 stops the bind here with
                        // UnsupportedOperationException.
                        if (operatingMode == 2) {
                            throw UnsupportedOperationException("bindToLifecycle for single camera is not supported in concurrent camera mode, call unbindAll() first")
                        }
                        // Mode 1 is set just before preview and analysis are bound to the back
                        // camera for the lifecycle owner in payload2.
                        CameraProvider.setOperatingMode(cameraProvider, 1)
                        cameraProvider.bindToLifecycle(
                            payload2 as LifecycleOwner,
                            backCamera,
                            *arrayOf<UseCase?>(
                                builtPreview,
                                this.owner as AnalysisUseCase?
                            )
                        )
                    } finally {
                        Trace.endSection()
                    }
                }
            }
            // Opcodes 6 to 8 pass the session, the request and the result or failure to the
            // wrapped callback unchanged.
            6 -> {
                (this.owner as CaptureCallbackWrapper).callback.onCaptureCompleted(
                    this.payload1 as CameraCaptureSession,
                    this.payload2 as CaptureRequest,
                    this.extra as TotalCaptureResult
                )
            }
            7 -> {
                (this.owner as CaptureCallbackWrapper).callback.onCaptureProgressed(
                    this.payload1 as CameraCaptureSession,
                    this.payload2 as CaptureRequest,
                    this.extra as CaptureResult
                )
            }
            8 -> {
                (this.owner as CaptureCallbackWrapper).callback.onCaptureFailed(
                    this.payload1 as CameraCaptureSession,
                    this.payload2 as CaptureRequest,
                    this.extra as CaptureFailure
                )
            }
            else -> {
                // Every opcode outside 0 to 8 ends here. All four slots are cast to nullable
                // types, so null slots pass the casts.
                TracerCrashReportLite.b(this.owner as TracerCrashReportLite?, this.payload1 as String?, this.payload2 as Throwable?, this.extra as String?)
            }
        }
    }
}
