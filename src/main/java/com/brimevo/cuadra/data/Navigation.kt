package com.brimevo.cuadra.data

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Geometría de una ruta y el estado de quien la camina: dónde va, qué paso sigue,
 * cuánto falta, si se salió y si hay una zona de riesgo alto adelante.
 */
object Navigation {
    /** Más lejos que esto de la línea de la ruta cuenta como fuera de ruta. */
    const val OFF_ROUTE_M = 40.0
    /** A esta distancia del destino se da por llegado. */
    const val ARRIVE_M = 25.0
    /** Hasta dónde se mira adelante buscando una zona alta, y cada cuánto. */
    private const val LOOK_AHEAD_M = 400.0
    private const val SAMPLE_M = 20.0

    /** La ruta con la distancia acumulada hasta cada punto y hasta cada paso. */
    class RouteGeom(val route: Api.Route) {
        val pts: List<DoubleArray> = route.coords
        val cum = DoubleArray(pts.size).also { c ->
            for (i in 1 until pts.size) c[i] = c[i - 1] + HexGrid.distanceM(pts[i - 1][1], pts[i - 1][0], pts[i][1], pts[i][0])
        }
        val totalM: Double get() = cum.lastOrNull() ?: 0.0
        val stepAt = route.steps.map { cum.getOrElse(it.begin.coerceIn(0, (pts.size - 1).coerceAtLeast(0))) { 0.0 } }

        /** El punto [lat, lon] a `along` metros del inicio. */
        fun pointAt(along: Double): Pair<Double, Double> {
            val i = cum.indexOfFirst { it >= along }
            if (i <= 0) return pts.firstOrNull()?.let { it[1] to it[0] } ?: (0.0 to 0.0)
            val a = pts[i - 1]; val b = pts[i]
            val f = ((along - cum[i - 1]) / (cum[i] - cum[i - 1]).coerceAtLeast(1e-9)).coerceIn(0.0, 1.0)
            return (a[1] + (b[1] - a[1]) * f) to (a[0] + (b[0] - a[0]) * f)
        }
    }

    data class State(
        val stepIdx: Int,
        val distToStepM: Int,
        val remainingM: Int,
        val remainingMin: Int,
        val progress: Float,
        val offRoute: Boolean,
        val arrived: Boolean,
        val hotAheadM: Int?,
        val type: Int,
        val instruction: String,
    )

    /** Estado en el punto (lat, lon) a la hora dada. */
    fun compute(geom: RouteGeom, lat: Double, lon: Double, hour: Int): State {
        val pts = geom.pts
        // Proyección sobre cada tramo en metros locales; se queda la más cercana.
        val mLat = 111_320.0
        val mLon = mLat * cos(Math.toRadians(lat))
        var bestOff = Double.MAX_VALUE
        var along = 0.0
        for (i in 0 until (pts.size - 1).coerceAtLeast(0)) {
            val ax = (pts[i][0] - lon) * mLon; val ay = (pts[i][1] - lat) * mLat
            val bx = (pts[i + 1][0] - lon) * mLon; val by = (pts[i + 1][1] - lat) * mLat
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            val t = if (len2 == 0.0) 0.0 else (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
            val px = ax + dx * t; val py = ay + dy * t
            val d = Math.sqrt(px * px + py * py)
            if (d < bestOff) { bestOff = d; along = geom.cum[i] + (geom.cum[i + 1] - geom.cum[i]) * t }
        }
        if (pts.size == 1) { bestOff = HexGrid.distanceM(lat, lon, pts[0][1], pts[0][0]) }
        val total = geom.totalM
        val remaining = (total - along).coerceAtLeast(0.0)
        val end = pts.lastOrNull()
        val toEnd = end?.let { HexGrid.distanceM(lat, lon, it[1], it[0]) } ?: 0.0
        // El paso que viene: el primero que empieza más adelante; si no queda ninguno, el último.
        val steps = geom.route.steps
        var idx = geom.stepAt.indexOfFirst { it > along + 1.0 }
        if (idx < 0) idx = steps.size - 1
        val step = steps.getOrNull(idx)
        val toStep = if (idx >= 0 && idx < geom.stepAt.size) geom.stepAt[idx] - along else remaining
        // Zona alta adelante: se muestrea la línea cada SAMPLE_M metros.
        var hot: Int? = null
        var d = 0.0
        while (d <= LOOK_AHEAD_M && along + d <= total) {
            val (plat, plon) = geom.pointAt(along + d)
            val r = BaseRisk.riskOrNull(plat, plon, hour)
            if (r != null && r >= RiskScale.HOT) { hot = d.toInt(); break }
            d += SAMPLE_M
        }
        return State(
            stepIdx = idx.coerceAtLeast(0),
            distToStepM = toStep.coerceAtLeast(0.0).toInt(),
            remainingM = remaining.toInt(),
            remainingMin = if (total > 0) ceil(geom.route.minutes * remaining / total).toInt() else 0,
            progress = if (total > 0) (along / total).toFloat().coerceIn(0f, 1f) else 1f,
            offRoute = bestOff > OFF_ROUTE_M,
            arrived = toEnd <= ARRIVE_M,
            hotAheadM = hot,
            type = step?.type ?: 8,
            instruction = step?.instruction ?: "Sigue derecho",
        )
    }

    /** "350 m" o "1,2 km". */
    fun fmtDist(m: Int): String =
        if (m < 1000) "$m m" else "%.1f km".format(Locale("es", "CO"), m / 1000.0)

    /** Flecha para un tipo de maniobra (numeración de Valhalla). */
    fun glyph(type: Int): String = when (type) {
        4, 5, 6 -> "🏁"
        9, 20, 23 -> "↗"
        10, 18 -> "→"
        11 -> "↘"
        12, 13 -> "↩"
        14 -> "↙"
        15, 19 -> "←"
        16, 21, 24 -> "↖"
        26, 27 -> "↻"
        else -> "↑"
    }

    /** Rumbo en grados (0 = norte, en sentido horario) de un punto a otro. */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
    }
}
