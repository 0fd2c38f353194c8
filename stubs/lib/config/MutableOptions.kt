// Stand-in for CameraX's MutableOptionsBundle (androidx.camera.core.impl), under the name the code
// uses: use-case options by name.
package config

class MutableOptions private constructor(private val values: MutableMap<String, Any?>) {
    constructor() : this(LinkedHashMap())

    fun insert(name: String, value: Any?): MutableOptions {
        values[name] = value
        return this
    }

    fun retrieve(name: String): Any? = values[name]

    fun contains(name: String): Boolean = name in values

    fun names(): Set<String> = values.keys.toSet()

    companion object {
        /** A copy of [options], so later changes to either stay apart. */
        @JvmStatic
        fun from(options: MutableOptions): MutableOptions = MutableOptions(LinkedHashMap(options.values))
    }
}
