package com.brimevo.cuadra.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.util.Log
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/** Empty GeoJSON source payload used as the initial seed. */
const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

/** Circular dark pin with a colored ring and a centered emoji glyph. */
internal fun markerBitmap(ctx: Context, emoji: String, color: String): Bitmap {
    val d = ctx.resources.displayMetrics.density
    val size = (32 * d).toInt()
    val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(b)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    val r = size / 2f
    p.color = Color.parseColor("#0A0C10"); c.drawCircle(r, r, r, p)
    // With density 2, size is 64 px and the inner circle has radius 27, leaving a 5 px outer ring.
    p.color = Color.parseColor(color); c.drawCircle(r, r, r - 2.5f * d, p)
    p.color = Color.BLACK; p.textSize = 16f * d; p.textAlign = Paint.Align.CENTER
    val fm = p.fontMetrics
    // Ascent is negative and descent positive, so shifting the baseline by half their sum centers
    // the glyph vertically on r.
    c.drawText(emoji, r, r - (fm.ascent + fm.descent) / 2f, p)
    return b
}

/** Location puck: light blue tint, accuracy halo, pulse.
 *  `calm` disables the pulse. */
fun puckOptions(ctx: Context, calm: Boolean): LocationComponentOptions =
    LocationComponentOptions.builder(ctx)
        .foregroundTintColor(0xFF5CC8FF.toInt())
        .backgroundTintColor(0xFFFFFFFF.toInt())
        .bearingTintColor(0xFF5CC8FF.toInt())
        .accuracyColor(0xFF5CC8FF.toInt())
        .accuracyAlpha(0.14f)
        .pulseEnabled(!calm)
        .pulseColor(0xFF5CC8FF.toInt())
        .pulseMaxRadius(30f)
        .pulseSingleDuration(2400f)
        .elevation(3f)
        .build()

/** Activates the puck component and seeds it with a known fix, if any. */
fun enablePuck(ctx: Context, m: MapLibreMap, style: Style, last: Location?, calm: Boolean) {
    runCatching {
        val lc = m.locationComponent
        // Activation runs once, so repeat calls only re-enable the puck and reseed it.
        if (!lc.isLocationComponentActivated) {
            lc.activateLocationComponent(
                LocationComponentActivationOptions.builder(ctx, style)
                    .useDefaultLocationEngine(false)       // fixes are pushed manually
                    .locationComponentOptions(puckOptions(ctx, calm))
                    .build())
        }
        lc.isLocationComponentEnabled = true
        // The puck follows fixes without moving the camera.
        lc.cameraMode = CameraMode.NONE
        lc.renderMode = RenderMode.NORMAL
        last?.let { lc.forceLocationUpdate(it) }
    }.onFailure { Log.w("MapLayers", "puck unavailable: ${it.message}") }
}

/** Pushes a fix to the puck if the component is active; failures are ignored. */
fun pushPuck(m: MapLibreMap, l: Location) {
    runCatching {
        val lc = m.locationComponent
        // Fixes that arrive before enablePuck succeeds are dropped.
        if (lc.isLocationComponentActivated && lc.isLocationComponentEnabled) lc.forceLocationUpdate(l)
    }
}

/** Choose the better of two fixes: prefer recent + accurate. */
fun isBetterFix(new: Location, old: Location?): Boolean {
    if (old == null) return true
    val dt = new.time - old.time
    // A fix more than 30 s newer always wins, whatever its accuracy, and one more than 30 s older
    // always loses.
    if (dt > 30_000L) return true
    if (dt < -30_000L) return false
    // Within the 30 s window a fix may be up to 15 m less accurate and still win, e.g. old 10 m,
    // new 25 m is accepted. Any GPS-provider fix wins regardless.
    return new.accuracy <= old.accuracy + 15f || new.provider == android.location.LocationManager.GPS_PROVIDER
}
