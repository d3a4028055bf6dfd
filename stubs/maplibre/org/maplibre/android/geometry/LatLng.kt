// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; everything is kept as plain data.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)
