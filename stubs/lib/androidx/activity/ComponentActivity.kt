// Stand-in for androidx.activity.ComponentActivity (not served by any registry): an Activity that is
// a LifecycleOwner, hands activity results to launchers made by registerForActivityResult, keeps the
// Compose host made by setContent and routes Back to the innermost enabled BackHandler.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.ComposeHost
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry by lazy { LifecycleRegistry(this) }
    override val lifecycle: Lifecycle get() = registry
    private val pending = HashMap<Int, (Int, Intent?) -> Unit>()

    /** Set by setContent: the Compose host of this activity. */
    var composeHost: ComposeHost? = null

    /** Registered by composed BackHandlers, outermost first. */
    class BackCallback(val onBack: () -> Unit) { var enabled = true }
    val backCallbacks = mutableListOf<BackCallback>()

    @Deprecated("Back goes to the innermost enabled BackHandler, else finishes")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    /**
     * Unlike androidx, which draws request codes from its result registry and throws when a
     * launcher is registered after the activity is STARTED, this stub numbers codes upward from
     * 0x100 in call order and accepts registration at any time.
     */
    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>,
    ): ActivityResultLauncher<I> {
        val code = 0x100 + pending.size
        pending[code] = { resultCode, data -> callback.onActivityResult(contract.parseResult(resultCode, data)) }
        return object : ActivityResultLauncher<I>() {
            override fun launch(input: I) {
                contract.getSynchronousResult(this@ComponentActivity, input)?.let { return callback.onActivityResult(it) }
                @Suppress("DEPRECATION")
                startActivityForResult(contract.createIntent(this@ComponentActivity, input), code)
            }
        }
    }

    @Deprecated("Activity results come through registerForActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pending[requestCode]?.invoke(resultCode, data) ?: @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        registry.currentState = Lifecycle.State.CREATED
    }

    /**
     * Unlike androidx, pausing and stopping change no state here, so the lifecycle stays RESUMED
     * until onDestroy.
     */
    override fun onResume() {
        super.onResume()
        registry.currentState = Lifecycle.State.RESUMED
    }

    override fun onDestroy() {
        registry.currentState = Lifecycle.State.DESTROYED
        composeHost?.close()
        super.onDestroy()
    }
}
