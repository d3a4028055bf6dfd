package com.brimevo.cuadra.data

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Rejilla hexagonal "flat-top" agrupada en cuadras. Todo es relativo a un
 * origen (originLat, originLon).
 */
object HexGrid {
    /** Tamaño del hexágono (~bloque de ciudad). Un hex flat-top tiene ancho 2*SIZE. */
    const val SIZE_M = 115.0
    private const val M_PER_DEG_LAT = 111_320.0

    private fun mPerDegLon(lat: Double): Double = M_PER_DEG_LAT * cos(lat * Math.PI / 180.0)

    data class Cell(val q: Int, val r: Int) {
        /** Clave estable de la cuadra. */
        val id: String get() = "$q:$r"
    }

    /** Cuadra (hexágono) a la que pertenece un punto. */
    fun cellFor(lat: Double, lon: Double, originLat: Double, originLon: Double): Cell {
        val x = (lon - originLon) * mPerDegLon(originLat)
        val y = (lat - originLat) * M_PER_DEG_LAT
        // Flat-top pixel-to-axial conversion on a flat projection around the origin latitude;
        // distortion grows with distance from the origin.
        val q = (2.0 / 3.0 * x) / SIZE_M
        val r = (-1.0 / 3.0 * x + sqrt(3.0) / 3.0 * y) / SIZE_M
        return roundAxial(q, r)
    }

    /** Centro geográfico de una cuadra, para dibujarla. */
    fun center(cell: Cell, originLat: Double, originLon: Double): Pair<Double, Double> {
        val x = cell.q * 1.5 * SIZE_M
        // Inverse of the conversion in cellFor, giving the exact hex center.
        val y = (sqrt(3.0) / 2.0 * cell.q + sqrt(3.0) * cell.r) * SIZE_M
        val lat = originLat + y / M_PER_DEG_LAT
        val lon = originLon + x / mPerDegLon(originLat)
        return lat to lon
    }

    /** Vértices del polígono (lon, lat) para pintar la cuadra en el mapa; el último cierra el anillo. */
    fun polygon(cell: Cell, originLat: Double, originLon: Double): List<DoubleArray> {
        val (cLat, cLon) = center(cell, originLat, originLon)
        // Seven points: i % 6 makes the last repeat the first; angle 0 points east, so a vertex
        // sits on the east side.
        return (0..6).map { i ->
            val angle = Math.PI / 180.0 * (60 * (i % 6))
            val dx = SIZE_M * cos(angle)
            val dy = SIZE_M * sin(angle)
            doubleArrayOf(
                cLon + dx / mPerDegLon(originLat),
                cLat + dy / M_PER_DEG_LAT
            )
        }
    }

    /** Cuadras (incluida la central) dentro de radio axial `radius`. */
    fun disk(c: Cell, radius: Int): List<Cell> {
        val out = mutableListOf<Cell>()
        for (dq in -radius..radius) {
            // Keeps |dq|, |dr| and |dq + dr| within radius; radius 1 gives 7 cells, radius 2 gives
            // 19, a negative radius none.
            val r1 = maxOf(-radius, -dq - radius); val r2 = minOf(radius, -dq + radius)
            for (dr in r1..r2) out.add(Cell(c.q + dq, c.r + dr))
        }
        return out
    }

    /** Dirección en español desde un bearing en grados (0 = norte). */
    fun compass(bearing: Float): String {
        val dirs = listOf("al norte", "al noreste", "al este", "al sureste", "al sur",
            "al suroeste", "al oeste", "al noroeste")
        // The 22.5° shift centers each 45° sector; double modulo handles negatives, so -10 and 350
        // both land at 12.5, "al norte".
        val b = ((bearing + 22.5f) % 360f + 360f) % 360f
        return dirs[(b / 45f).toInt() % 8]
    }

    /** Redondeo de coordenadas axiales al hexágono más cercano. */
    private fun roundAxial(q: Double, r: Double): Cell {
        val s = -q - r
        var rq = round(q); var rr = round(r); val rs = round(s)
        val dq = abs(rq - q); val dr = abs(rr - r); val ds = abs(rs - s)
        when {
            // The component with the largest rounding error is rebuilt from the other two so q + r
            // + s stays 0.
            dq > dr && dq > ds -> rq = -rr - rs
            dr > ds -> rr = -rq - rs
        }
        return Cell(rq.toInt(), rr.toInt())
    }

    /** Distancia aproximada en metros entre dos puntos (haversine). */
    fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun floorInt(v: Double): Int = kotlin.math.floor(v).toInt()
}
