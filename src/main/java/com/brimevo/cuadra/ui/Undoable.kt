package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.ReportType

/**
 * Un reporte propio que todavía se puede deshacer: su recompensa y el aviso que se mostró.
 */
data class Undoable(
    val id: String,
    val type: ReportType,
    val reward: Gamification.Reward,
    val hadGps: Boolean,
    val message: String,
)
