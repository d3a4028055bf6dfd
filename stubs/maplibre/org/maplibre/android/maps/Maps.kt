// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; everything is kept as plain data.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.LocationComponent
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** A plain view that draws nothing; it hands over one MapLibreMap and records its lifecycle. */
class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap()
    /** The last lifecycle call received ("create", "start", "resume"…). */
    var lifecycleState = "new"
        private set

    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "create" }
    fun onStart() { lifecycleState = "start" }
    fun onResume() { lifecycleState = "resume" }
    fun onPause() { lifecycleState = "pause" }
    fun onStop() { lifecycleState = "stop" }
    fun onDestroy() { lifecycleState = "destroy" }
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}

/** The map as data: camera, style and listeners. Camera moves land at once. */
class MapLibreMap {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    var style: Style? = null
        private set
    val locationComponent = LocationComponent()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun moveCamera(update: CameraUpdate) { cameraPosition = update.getCameraPosition(cameraPosition) }
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)
    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    /** Nothing is downloaded: the style is ready at once, with only what the app adds to it. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded? = null) {
        val s = Style(builder.uri)
        style = s
        callback?.onStyleLoaded(s)
    }

    fun addOnMapClickListener(l: OnMapClickListener) { clickListeners += l }

    /** What a tap on the map at [point] would do: the listeners in turn until one consumes it. */
    fun click(point: LatLng): Boolean = clickListeners.toList().any { it.onMapClick(point) }
}

/** A style: its sources, layers (in drawing order) and images. */
class Style(val uri: String?) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    val sources = linkedMapOf<String, Source>()
    val layers = mutableListOf<Layer>()
    val images = linkedMapOf<String, Bitmap>()

    fun addSource(s: Source) {
        require(s.id !in sources) { "Source ${s.id} already exists" }
        sources[s.id] = s
    }
    inline fun <reified T : Source> getSourceAs(id: String): T? = sources[id] as? T

    fun addLayer(l: Layer) {
        require(layers.none { it.id == l.id }) { "Layer ${l.id} already exists" }
        layers += l
    }

    fun addImage(name: String, bitmap: Bitmap) { images[name] = bitmap }
}
