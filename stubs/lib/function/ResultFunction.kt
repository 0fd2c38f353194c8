// Stand-in for androidx.arch.core.util.Function (one value in, one value out) under the name the
// code uses.
package function

fun interface ResultFunction {
    fun onResult(input: Any?): Any?
}
