// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; everything is kept as plain data.
package org.maplibre.android.style.sources

abstract class Source(val id: String)

/** Keeps the GeoJSON text it is given, so what is on the map can be read back. */
class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    var json: String = geoJson
        private set

    fun setGeoJson(geoJson: String) { json = geoJson }
}
