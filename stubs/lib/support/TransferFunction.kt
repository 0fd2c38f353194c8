// Stand-in for a colour space's transfer function (android.graphics.ColorSpace.Rgb's
// DoubleUnaryOperator OETF/EOTF) under the name the code uses.
package support

fun interface TransferFunction {
    fun applyTransfer(value: Double): Double
}
