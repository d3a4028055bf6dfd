package com.brimevo.cuadra.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.brimevo.cuadra.data.Api
import kotlin.math.roundToInt

// Faint full ring with an arc on top whose sweep follows the route's safety score.
private fun DrawScope.drawRouteArc(color: Color, route: Api.Route) {
    val strokePx = 4.5.dp.toPx()
    val radius = size.minDimension / 2f - strokePx
    drawCircle(
        color = Color(0x22FFFFFF),
        radius = radius,
        style = Stroke(width = strokePx)
    )
    // Starts at twelve o'clock and sweeps clockwise; a safety of 75 gives 270°.
    drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = 360f * (route.safety / 100f),
        useCenter = false,
        topLeft = Offset(strokePx, strokePx),
        size = Size(radius * 2f, radius * 2f),
        style = Stroke(width = strokePx, cap = StrokeCap.Round)
    )
}

private fun safetyWord(s: Int): String = when {
    s >= 70 -> "tranquila"
    s >= 50 -> "aceptable"
    s >= 35 -> "con cuidado"
    else -> "riesgosa"
}

/**
 * Scales travel time by the share of distance in high-risk zones: 20 min over 2 km with 500 hot
 * meters gives 5 min. A zero distance yields 0.0 instead of dividing by zero.
 */
private fun hotMinutes(route: Api.Route): Double =
    if (route.km > 0) route.minutes * route.hotMeters / (route.km * 1000) else 0.0

/** Short explanation of a route, compared with the fastest of the routes on offer. */
fun explainRoute(r: Api.Route, routes: List<Api.Route>): String {
    // With an empty list the route is compared with itself and counts as fastest.
    val fastest = routes.minByOrNull { it.minutes } ?: r
    val parts = mutableListOf<String>()
    val hot = hotMinutes(r)

    // Ties with the fastest also count as fastest.
    if (r.minutes <= fastest.minutes) {
        parts += if (r.hotMeters == 0) "La más rápida, y sin zonas altas"
                 else "La más rápida · ${maxOf(1, Math.round(hot).toInt())} min por zonas altas"
    } else {
        val fHot = hotMinutes(fastest)
        parts += "+${r.minutes - fastest.minutes} min"
        // Either the route escapes high-risk zones entirely or it cuts high-risk time
        // compared with the fastest; otherwise its own high-risk time (at least 1 min) is shown.
        parts += when {
            // Below 0.5 the time rounds to 0 min, so it reads as no high-risk time.
            hot < 0.5 && fHot >= 0.5 -> "evita ${Math.round(fHot)} min de zonas altas"
            // A hot time of 2 min against 8 min gives 75 % less.
            fHot >= 0.5 && hot < fHot ->
                "${(100.0 * (1 - hot / fHot)).roundToInt()} % menos tiempo en zonas altas"
            r.hotMeters == 0 -> "sin zonas altas"
            else -> "${maxOf(1, Math.round(hot).toInt())} min por zonas altas"
        }
    }
    if (r.liveNearby > 0)
        parts += "${r.liveNearby} reporte${if (r.liveNearby == 1) "" else "s"} en vivo cerca"
    return parts.joinToString(" · ")
}

// Reads the current value of a float state.
private fun State<Float>.valueToFloat(): Float = value
