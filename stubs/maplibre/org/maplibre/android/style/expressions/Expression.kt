// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; everything is kept as plain data.
package org.maplibre.android.style.expressions

/** An expression as data: its operator and arguments, e.g. get("risk") → ("get", ["risk"]). */
open class Expression(val operator: String, vararg val arguments: Any?) {
    class Interpolator(operator: String) : Expression(operator)
    class Stop(val input: Any, val output: Any)

    override fun toString() = "[\"$operator\"${arguments.joinToString("") { ", $it" }}]"

    companion object {
        @JvmStatic fun get(key: String) = Expression("get", key)
        @JvmStatic fun rgba(r: Number, g: Number, b: Number, a: Number) = Expression("rgba", r, g, b, a)
        @JvmStatic fun linear() = Interpolator("linear")
        @JvmStatic fun stop(input: Any, output: Any) = Stop(input, output)
        @JvmStatic fun interpolate(interpolation: Interpolator, number: Expression, vararg stops: Stop) =
            Expression("interpolate", interpolation, number, *stops)
    }
}
