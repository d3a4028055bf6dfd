/*
 * Holds a zone's centre coordinates, optional risk and area, and its live reports.
 */
package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.Report

data class ZoneInfo(
    val lat: Double,
    val lon: Double,
    val risk: Double?,
    val area: Areas.Area?,
    val live: List<Report>,
)
