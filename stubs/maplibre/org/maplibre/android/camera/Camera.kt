// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; everything is kept as plain data.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0
        fun target(v: LatLng?) = apply { target = v }
        fun zoom(v: Double) = apply { zoom = v }
        fun tilt(v: Double) = apply { tilt = v }
        fun bearing(v: Double) = apply { bearing = v }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

/** A camera move: the position it gives from the current one. */
fun interface CameraUpdate {
    fun getCameraPosition(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(p: CameraPosition) = CameraUpdate { p }
}
