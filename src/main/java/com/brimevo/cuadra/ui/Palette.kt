package com.brimevo.cuadra.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Paleta centralizada de la app: colores base y degradados compartidos.
object Palette {
    val bg = Color(0xFF0A0C10)
    /**
     * Alpha 0xB3 is about 70% opacity and 0xE6 about 90%, so both glass tones let the background
     * show through.
     */
    val glass = Color(0xB3141821)
    val glassStrong = Color(0xE6141821)
    val text = Color(0xFFF2F4F8)
    val muted = Color(0xFF8C93A6)
    val mint = Color(0xFF3DF2A3)
    val mintDeep = Color(0xFF0FB77A)
    val coral = Color(0xFFFF5C5C)
    val amber = Color(0xFFFFB020)
    val violet = Color(0xFF9D7BFF)
    val sky = Color(0xFF5CC8FF)
    // Texto sobre vidrio, fondo oscuro de campos, acento de acciones y filetes entre filas.
    val ink = text
    val ink2 = Color(0xFF141821)
    val accent = mint
    val rim = Color(0x22FFFFFF)
    val mintGradient = Brush.linearGradient(listOf(Color(0xFF6FFFC4), Color(0xFF17C98A)))
    val coralGradient = Brush.linearGradient(listOf(Color(0xFFFF7A7A), Color(0xFFE0245E)))
    val heatGradient = Brush.horizontalGradient(listOf(Color(0xFF2ED27B), Color(0xFFFFD54F), Color(0xFFFF7A45), Color(0xFFE0245E)))
    /**
     * Low-alpha white stops make the border brighter at both ends than in the middle.
     */
    val borderGradient = Brush.linearGradient(listOf(Color(0x66FFFFFF), Color(0x11FFFFFF), Color(0x33FFFFFF)))
}
