package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.ReportType

/**
 * Private, so only code in this file can build or read it.
 */
private data class Undoable(
    val id: String,
    val type: ReportType,
    val reward: Gamification.Reward,
    val hadGps: Boolean,
    val message: String,
)
