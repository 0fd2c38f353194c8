package ru.welvirix.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import app.actions.AppContent
import app.actions.OpenLinkAction
import app.dispatch.ServiceCallbacks
import ru.welvirix.app.ui.ThemeSlotFunction

/** The one activity: hosts AppContent and owns the gallery, camera and location launchers. */
class MainActivity : ComponentActivity() {
    /** Receives the bytes of the next image picked in the gallery. */
    @JvmField
    var onGalleryJpeg: ((ByteArray) -> Unit)? = null

    lateinit var gallery: ActivityResultLauncher<String>
    lateinit var cameraPermission: ActivityResultLauncher<String>
    private lateinit var locationPermission: ActivityResultLauncher<String>
    private var locationPending: MutableState<(() -> Unit)?>? = null
    /** Shown when location is refused; AppContent hands in its state. */
    var locationRationale: MutableState<Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new activity starts with the camera overlay closed.
        cameraOpen.value = false
        gallery = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val bytes = uri?.let { contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }
            if (bytes != null) onGalleryJpeg?.invoke(bytes)
        }
        cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            ServiceCallbacks(0).onActivityResult(it)
        }
        locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val pending = locationPending
            if (granted) {
                pending?.value?.invoke()
                pending?.value = null
            } else {
                locationRationale?.value = true
            }
        }
        val content: @Composable () -> Unit = { AppContent(application as DonorApp, this) }
        setContent {
            // The composable lambda is a Function2(Composer, Int) at run time; ThemeSlotFunction 1 wraps it in DonorTheme.
            @Suppress("UNCHECKED_CAST")
            ThemeSlotFunction(content as Function2<Composer, Int, Unit>, 0, 1).invoke(currentComposer, 0)
        }
    }

    fun openLink(url: String) = OpenLinkAction(this, 0)(url)

    /** Asks for the location permission; a refusal shows the rationale. */
    fun requestLocationPermission(pending: MutableState<(() -> Unit)?>, showRationale: MutableState<Boolean>) {
        locationPending = pending
        locationRationale = showRationale
        locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** Runs the action now when location is granted, else keeps it until the permission is granted. */
    fun withLocationPermission(pending: MutableState<(() -> Unit)?>, action: () -> Unit) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            pending.value = action
            locationPending = pending
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    companion object {
        /** Whether the camera overlay is open; set by the camera permission's result. */
        val cameraOpen = mutableStateOf(false)

        @JvmStatic
        fun onCameraPermissionResult(granted: Boolean) {
            cameraOpen.value = granted
        }
    }
}
