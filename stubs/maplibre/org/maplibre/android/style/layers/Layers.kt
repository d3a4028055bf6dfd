// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; everything is kept as plain data.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A layer of a source, with its paint and layout properties kept by name. */
abstract class Layer(val id: String, val sourceId: String) {
    val properties = linkedMapOf<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) { values.forEach { properties[it.name] = it.value } }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class PropertyValue<T>(val name: String, val value: T)

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
}

object PropertyFactory {
    @JvmStatic fun fillColor(e: Expression) = PropertyValue("fill-color", e)
    @JvmStatic fun lineColor(e: Expression) = PropertyValue("line-color", e)
    @JvmStatic fun lineWidth(e: Expression) = PropertyValue("line-width", e)
    @JvmStatic fun lineCap(v: String) = PropertyValue("line-cap", v)
    @JvmStatic fun lineJoin(v: String) = PropertyValue("line-join", v)
    @JvmStatic fun circleColor(e: Expression) = PropertyValue("circle-color", e)
    @JvmStatic fun circleRadius(v: Float) = PropertyValue("circle-radius", v)
    @JvmStatic fun circleOpacity(v: Float) = PropertyValue("circle-opacity", v)
    @JvmStatic fun iconImage(e: Expression) = PropertyValue("icon-image", e)
    @JvmStatic fun iconAllowOverlap(v: Boolean) = PropertyValue("icon-allow-overlap", v)
}
