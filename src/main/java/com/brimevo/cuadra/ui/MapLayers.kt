package com.brimevo.cuadra.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.toArgb
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.ReportType
import com.brimevo.cuadra.data.RiskScale
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleOpacity
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

/** Empty GeoJSON source payload used as the initial seed. */
const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

/**
 * Las fuentes y capas propias sobre el mapa base, de abajo arriba: el riesgo oficial de una hora
 * (cada hexágono con la rampa de RiskScale.MAP_STOPS según su "risk"), las rutas, el pulso
 * alrededor de los reportes y los reportes con su marcador.
 */
class MapLayers(private val context: Context, private val style: Style, reportsGeoJson: String) {
    private val risk = GeoJsonSource("risk", EMPTY_FC)
    private val routes = GeoJsonSource("routes", EMPTY_FC)
    private val reports = GeoJsonSource("reports", reportsGeoJson)
    private val pulse = CircleLayer("reports-pulse", "reports")
        .withProperties(circleColor(Expression.get("color")), circleRadius(0f), circleOpacity(0f))
    private val handler = Handler(Looper.getMainLooper())

    init {
        style.addSource(risk)
        style.addSource(routes)
        style.addSource(reports)
        val ramp = RiskScale.MAP_STOPS.map { Expression.stop(it.at, Expression.rgba(it.r, it.g, it.b, it.a)) }
        style.addLayer(FillLayer("risk", "risk").withProperties(
            fillColor(Expression.interpolate(Expression.linear(), Expression.get("risk"), *ramp.toTypedArray()))))
        style.addLayer(LineLayer("routes", "routes").withProperties(
            lineColor(Expression.get("color")), lineWidth(Expression.get("width")),
            lineCap(Property.LINE_CAP_ROUND), lineJoin(Property.LINE_JOIN_ROUND)))
        style.addLayer(pulse)
        // ReportStore.geoJson names each marker "rep-<tipo>", or "rep-pending" while it waits for
        // the connection.
        ReportType.entries.forEach { style.addImage("rep-${it.name}", markerBitmap(context, it.emoji, it.color)) }
        style.addImage("rep-pending", markerBitmap(context, "⏳", "#8C93A6"))
        style.addLayer(SymbolLayer("reports", "reports").withProperties(iconImage(Expression.get("icon")), iconAllowOverlap(true)))
    }

    /** El riesgo oficial de esa hora (0..23). */
    fun showRisk(hour: Int) = risk.setGeoJson(BaseRisk.layer(hour))

    /** Los reportes, tal como los da ReportStore.geoJson. */
    fun showReports(geoJson: String) = reports.setGeoJson(geoJson)

    /** Las rutas del plan: la elegida con el color de su seguridad, encima de las otras, en gris. */
    fun showRoutes(list: List<Api.Route>, selected: MutableIntState) {
        val features = JSONArray()
        list.withIndex().sortedWith(RouteSelectionComparator(selected)).forEach { (i, r) ->
            val on = i == selected.intValue
            val line = JSONArray().apply { r.coords.forEach { put(JSONArray().put(it[0]).put(it[1])) } }
            val color = if (on) "#%06X".format(safetyColor(r.safety).toArgb() and 0xFFFFFF) else "#8C93A6"
            features.put(JSONObject().put("type", "Feature")
                .put("properties", JSONObject().put("color", color).put("width", if (on) 7 else 4))
                .put("geometry", JSONObject().put("type", "LineString").put("coordinates", line)))
        }
        routes.setGeoJson(JSONObject().put("type", "FeatureCollection").put("features", features).toString())
    }

    fun clearRoutes() = routes.setGeoJson(EMPTY_FC)

    /** Un anillo que crece y se apaga alrededor de cada reporte, cada 2,4 s; quieto mientras
     *  calm() dé true (se pregunta en cada paso). */
    fun startPulse(calm: () -> Boolean) {
        handler.removeCallbacksAndMessages(null)
        var step = 0
        handler.post(object : Runnable {
            override fun run() {
                val t = step++ % 30 / 30f
                if (calm()) pulse.setProperties(circleRadius(0f), circleOpacity(0f))
                else pulse.setProperties(circleRadius(12f + 18f * t), circleOpacity(0.45f * (1f - t)))
                handler.postDelayed(this, 80)
            }
        })
    }

    /** Detiene el pulso. */
    fun stop() = handler.removeCallbacksAndMessages(null)
}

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
        .foregroundTintColor(Palette.sky.toArgb())
        .backgroundTintColor(Color.WHITE)
        .bearingTintColor(Palette.sky.toArgb())
        .accuracyColor(Palette.sky.toArgb())
        .accuracyAlpha(0.14f)
        .pulseEnabled(!calm)
        .pulseColor(Palette.sky.toArgb())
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
