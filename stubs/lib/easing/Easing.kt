// Stand-in for Compose's animation Easing (androidx.compose.animation.core.Easing) under the name the
// code uses: maps an animation fraction to its eased value.
package easing

fun interface Easing {
    fun applyLinear(value: Float): Float
}
