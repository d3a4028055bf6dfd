// Stand-in for MapLibre (org.maplibre.android): the real renderer needs native libraries that
// can't load under Robolectric. Only the members the app calls; the values are MapLibre's own.
package org.maplibre.android.location.modes

object CameraMode {
    const val NONE = 8
}

object RenderMode {
    const val NORMAL = 18
}
