// Stand-in for a CameraX camera bound to a lifecycle (androidx.camera.lifecycle.LifecycleCamera) and
// for the camera device under it. There is no device here: a still capture writes a generated JPEG
// to the requested file, a preview gets its surface but no frames, and every request reports its
// progress and result to its capture callbacks, all on the camera's own thread.
package provider

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraMetadataNative
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.util.Size
import android.view.Surface
import androidx.lifecycle.LifecycleOwner
import app.dispatch.AnalysisUseCase
import app.dispatch.CameraChooser
import app.dispatch.CameraLog
import app.dispatch.CaptureOptions
import app.dispatch.DispatchRunnable
import app.dispatch.FeedFilterAction
import app.dispatch.PreviewUseCase
import app.dispatch.UseCase
import camerainterop.CaptureSubmitter
import capture.CaptureCallbackWrapper
import common.AnalysisTarget
import futures.SafeFuture
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

class LifecycleCamera internal constructor(
    @JvmField val owner: LifecycleOwner?,
    @JvmField val selector: CameraChooser,
) : AnalysisTarget {
    /**
     * Camera ids are fixed in this stub, "1" for the front lens and "0" for any other, unlike
     * CameraX, which takes them from the device's camera2 camera list.
     */
    override val cameraId: String = if (selector.lensFacing == CameraChooser.LENS_FACING_FRONT) "1" else "0"

    /** The camera's own thread; requests run on it one at a time. */
    @JvmField
    val executor: Executor = Executors.newSingleThreadExecutor { Thread(it, "CameraX-camera-$cameraId").apply { isDaemon = true } }

    private val useCases = CopyOnWriteArrayList<UseCase>()
    private val requests = ConcurrentHashMap<PreviewUseCase, FeedFilterAction>()
    private val session = Session()
    private val frames = AtomicLong()
    private val sequences = AtomicInteger()

    val isBound: Boolean get() = useCases.isNotEmpty()

    fun attach(useCase: UseCase) {
        if (useCase in useCases) return
        useCase.camera = this
        useCases += useCase
        when (useCase) {
            is PreviewUseCase -> requestSurface(useCase)
            is AnalysisUseCase -> {
                val chosen = useCase.resolutionFilter?.onResult(SUPPORTED_SIZES)
                if (chosen is Size) useCase.resolution = chosen
                executor.execute(DispatchRunnable(useCase, this, executor, useCase.analyzer, 0))
            }
        }
    }

    fun detach(useCase: UseCase) {
        if (!useCases.remove(useCase)) return
        useCase.camera = null
        when (useCase) {
            is PreviewUseCase -> requests.remove(useCase)?.release()
            is AnalysisUseCase -> useCase.detach()
        }
    }

    fun detachAll() = useCases.forEach(::detach)

    /** Asks the preview's surface provider for a surface; an earlier request of the preview is released. */
    fun requestSurface(preview: PreviewUseCase) {
        val provider = preview.getSurfaceProvider() ?: return
        val request = FeedFilterAction(preview.resolution, this)
        requests.put(preview, request)?.release()
        preview.surfaceExecutor.execute { provider.provideSurface(request) }
    }

    /** A request got its surface: the preview stream starts (camera2 interop submission). */
    fun onSurfaceProvided(request: FeedFilterAction, surface: Surface) {
        val options = CaptureOptions(CaptureOptions.TEMPLATE_PREVIEW, listOf(surface), null, 0, listOf(CaptureCallbackWrapper(executor, streamLog)))
        SafeFuture.create { completer ->
            executor.execute(DispatchRunnable(CaptureSubmitter(this), options, mapOf("SurfaceRequest" to request), completer, 1))
        }
    }

    /**
     * Runs one request as the device would. A still capture writes its JPEG; an I/O error reports
     * the capture failed and is thrown as UncheckedIOException.
     */
    fun submit(options: CaptureOptions, tags: Map<*, *>) {
        val frame = frames.incrementAndGet()
        val sequence = sequences.incrementAndGet()
        val request = captureRequest(options, tags)
        options.callbacks.forEach { it.onCaptureProgressed(session, request, CaptureResult(cameraId, metadata(), request, sequence, frame)) }
        val file = options.outputFile
        if (file != null) {
            try {
                writeJpeg(file, options.jpegQuality)
            } catch (e: IOException) {
                options.callbacks.forEach {
                    it.onCaptureFailed(session, request, CaptureFailure(request, CaptureFailure.REASON_ERROR, false, sequence, frame, null))
                }
                throw UncheckedIOException(e)
            }
        }
        val result = TotalCaptureResult(cameraId, metadata(), request, sequence, frame, emptyList(), -1, emptyArray())
        options.callbacks.forEach { it.onCaptureCompleted(session, request, result) }
    }

    private fun captureRequest(options: CaptureOptions, tags: Map<*, *>): CaptureRequest {
        val builder = CaptureRequest.Builder(CameraMetadataNative(), false, -1, cameraId, emptySet())
        options.surfaces.forEach(builder::addTarget)
        builder.setTag(tags)
        return builder.build()
    }

    private fun metadata() = CameraMetadataNative().apply { set(CaptureResult.SENSOR_TIMESTAMP, System.nanoTime()) }

    /** A plain picture: a grey-blue gradient under an orange band, as a JPEG of the given quality. */
    private fun writeJpeg(file: File, quality: Int) {
        val image = BufferedImage(JPEG_SIZE.width, JPEG_SIZE.height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            g.paint = GradientPaint(0f, 0f, Color(0x5B6770), 0f, JPEG_SIZE.height.toFloat(), Color(0x1E2328))
            g.fillRect(0, 0, JPEG_SIZE.width, JPEG_SIZE.height)
            g.color = Color(0xF28C28)
            g.fillRect(0, JPEG_SIZE.height * 3 / 4, JPEG_SIZE.width, JPEG_SIZE.height / 12)
        } finally {
            g.dispose()
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        file.parentFile?.mkdirs()
        // ImageIO's file stream does not truncate, so an older, longer file would leave a tail.
        file.delete()
        ImageIO.createImageOutputStream(file)?.use { out ->
            writer.output = out
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionQuality = quality.coerceIn(1, 100) / 100f
            writer.write(null, IIOImage(image, null, null), param)
        } ?: throw IOException("Cannot write " + file)
        writer.dispose()
    }

    private val streamLog = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            CameraLog.debug("Camera2CameraImpl", "Preview stream started on camera $cameraId")
        }
    }

    /** The open capture session; requests reach it only through submit. */
    private inner class Session : CameraCaptureSession() {
        /**
         * In this stub, getDevice and the four request methods (capture, captureBurst,
         * setRepeatingRequest, setRepeatingBurst) throw UnsupportedOperationException. A camera2
         * session instead returns its CameraDevice and sends such requests to it. Here close and
         * the other void methods do nothing.
         */
        override fun getDevice(): CameraDevice = unsupported()
        override fun prepare(surface: Surface) {}
        override fun prepare(maxCount: Int, surface: Surface) {}
        override fun tearDown(surface: Surface) {}
        override fun finalizeOutputConfigurations(outputConfigs: MutableList<OutputConfiguration>?) {}
        override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?): Int = unsupported()
        override fun captureBurst(requests: MutableList<CaptureRequest>, listener: CaptureCallback?, handler: Handler?): Int = unsupported()
        override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?): Int = unsupported()
        override fun setRepeatingBurst(requests: MutableList<CaptureRequest>, listener: CaptureCallback?, handler: Handler?): Int = unsupported()
        override fun stopRepeating() {}
        override fun abortCaptures() {}
        override fun isReprocessable(): Boolean = false
        override fun getInputSurface(): Surface? = null
        override fun close() {}

        private fun unsupported(): Nothing = throw UnsupportedOperationException("Requests go through CameraX on this camera")
    }

    companion object {
        @JvmField
        val JPEG_SIZE = Size(1280, 960)

        /**
         * The supported sizes are a fixed list in this stub, where CameraX reads them from the
         * camera's stream configuration. Any ImageAnalysis resolution filter is offered this list.
         */
        @JvmField
        val SUPPORTED_SIZES: List<Size> = listOf(Size(1280, 960), Size(640, 480), Size(320, 240))
    }
}
