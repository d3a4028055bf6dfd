package com.brimevo.cuadra.data

import androidx.compose.ui.graphics.Color

// Una sola escala para toda la app: bandas con nombre para el nivel de
// riesgo y una rampa de color para el mapa. Las bandas se describen
// contra el promedio de Bogotá.
object RiskScale {

    data class Band(
        val word: String,
        val from: Double,
        val color: Color,   // borde y barra
        val text: Color,    // número sobre fondo oscuro
        val hint: String,
    )

    // bandas en orden ascendente de umbral
    val BANDS = listOf(
        Band("Bajo", 0.0, Color(0xFF2ED27B), Color(0xFF3DF2A3), "Por debajo del promedio de Bogotá"),
        Band("Medio", 0.20, Color(0xFFFFC94A), Color(0xFFFFD54F), "Cerca del promedio de Bogotá"),
        Band("Alto", 0.55, Color(0xFFFF7A45), Color(0xFFFF9A5C), "Claramente por encima del promedio"),
        Band("Muy alto", 0.80, Color(0xFFE0245E), Color(0xFFFF6B8B), "De lo más alto de la ciudad"),
    )
    // Desde este nivel la zona cuenta como caliente
    const val HOT = 0.55

    /**
     * BANDS must stay in ascending order. This picks the highest band whose from is at or below r,
     * so 0.55 gives Alto and 0.549 gives Medio. A negative r matches no band and throws.
     */
    fun band(r: Double): Band = BANDS.last { r >= it.from }
    fun word(r: Double) = band(r).word
    fun textColor(r: Double) = band(r).text

    // palabra para narrar el nivel de la zona
    fun zoneWord(r: Double) = when (band(r).word) {
        "Bajo" -> "baja"
        "Medio" -> "media"
        "Alto" -> "alta"
        else -> "muy alta"
    }

    /**
     * Same threshold as Alto, so hot means Alto or Muy alto.
     */
    fun isHot(r: Double) = r >= HOT

    // rampa de color para el mapa
    data class Stop(val at: Double, val r: Int, val g: Int, val b: Int, val a: Float)
    val MAP_STOPS = listOf(
        Stop(0.00, 0x12, 0x70, 0x5C, 0.38f),
        Stop(0.04, 0x28, 0xA8, 0x6E, 0.38f),
        Stop(0.08, 0x54, 0xDE, 0x7A, 0.40f),
        Stop(0.16, 0xB2, 0xDE, 0x56, 0.40f),
        Stop(0.25, 0xFF, 0xD5, 0x4F, 0.42f),
        Stop(0.40, 0xFF, 0xA8, 0x3E, 0.48f),
        Stop(0.55, 0xFF, 0x7A, 0x45, 0.55f),
        Stop(0.75, 0xF0, 0x4C, 0x50, 0.62f),
        Stop(1.00, 0xE0, 0x24, 0x5E, 0.70f),
    )

    // interpola linealmente entre las dos paradas vecinas
    fun color(rRaw: Double): Color {
        val r = rRaw.coerceIn(0.0, 1.0)
        val i = MAP_STOPS.indexOfFirst { it.at >= r }
        if (i <= 0) return MAP_STOPS.first().let { Color(it.r, it.g, it.b) }
        val lo = MAP_STOPS[i - 1]
        val hi = MAP_STOPS[i]
        /**
         * Fraction between the two neighbouring stops. For r = 0.30 between 0.25 and 0.40, f =
         * 0.333, so green moves from 213 toward 168 and lands on 198.
         */
        val f = ((r - lo.at) / (hi.at - lo.at)).toFloat()
        fun mix(a: Int, b: Int) = (a + (b - a) * f).toInt().coerceIn(0, 255)
        return Color(mix(lo.r, hi.r), mix(lo.g, hi.g), mix(lo.b, hi.b))
    }
}
