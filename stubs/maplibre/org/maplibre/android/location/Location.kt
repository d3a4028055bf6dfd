// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; everything is kept as plain data.
package org.maplibre.android.location

import android.content.Context
import android.location.Location
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.Style

/** The location puck: whether it is on, its modes, options and the last fix pushed to it. */
class LocationComponent {
    var isLocationComponentActivated = false
        private set
    var isLocationComponentEnabled = false
    var cameraMode = CameraMode.NONE
    var renderMode = RenderMode.NORMAL
    var activationOptions: LocationComponentActivationOptions? = null
        private set
    var lastKnownLocation: Location? = null
        private set

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        activationOptions = options
        isLocationComponentActivated = true
    }

    /**
     * MapLibre throws here, and when enabling the component, before activation; this stub accepts
     * both in any state.
     */
    fun forceLocationUpdate(location: Location?) { lastKnownLocation = location }
}

/** The puck's look, kept by name (e.g. "pulseEnabled" → true). */
class LocationComponentOptions private constructor(val values: Map<String, Any>) {
    class Builder internal constructor() {
        private val v = linkedMapOf<String, Any>()
        fun foregroundTintColor(c: Int) = apply { v["foregroundTintColor"] = c }
        fun backgroundTintColor(c: Int) = apply { v["backgroundTintColor"] = c }
        fun bearingTintColor(c: Int) = apply { v["bearingTintColor"] = c }
        fun accuracyColor(c: Int) = apply { v["accuracyColor"] = c }
        fun accuracyAlpha(a: Float) = apply { v["accuracyAlpha"] = a }
        fun pulseEnabled(on: Boolean) = apply { v["pulseEnabled"] = on }
        fun pulseColor(c: Int) = apply { v["pulseColor"] = c }
        fun pulseMaxRadius(r: Float) = apply { v["pulseMaxRadius"] = r }
        fun pulseSingleDuration(ms: Float) = apply { v["pulseSingleDuration"] = ms }
        fun elevation(e: Float) = apply { v["elevation"] = e }
        fun build() = LocationComponentOptions(v.toMap())
    }

    companion object {
        /**
         * The context is ignored and the options start empty, where MapLibre's builder starts from
         * the library's default look read through the context.
         */
        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}

class LocationComponentActivationOptions private constructor(
    val style: Style,
    val useDefaultLocationEngine: Boolean,
    val locationComponentOptions: LocationComponentOptions?,
) {
    class Builder internal constructor(private val style: Style) {
        private var useDefault = true
        private var options: LocationComponentOptions? = null
        fun useDefaultLocationEngine(on: Boolean) = apply { useDefault = on }
        fun locationComponentOptions(o: LocationComponentOptions) = apply { options = o }
        /**
         * MapLibre's build rejects a style that is not fully loaded; this stub never checks.
         */
        fun build() = LocationComponentActivationOptions(style, useDefault, options)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(style)
    }
}
