package com.brimevo.cuadra.ui

import com.brimevo.cuadra.data.HexGrid
import com.brimevo.cuadra.data.Report
import kotlin.comparisons.compareValues

// Orders reports by their distance from the zone's centre, nearest first.
class ReportDistanceComparator(private val info: ZoneInfo) : Comparator<Report> {
    /**
     * Distances are recomputed on every comparison. Equal distances return 0, so a stable sort
     * keeps their original order.
     */
    override fun compare(a: Report, b: Report): Int =
        compareValues(
            HexGrid.distanceM(info.lat, info.lon, a.lat, a.lon),
            HexGrid.distanceM(info.lat, info.lon, b.lat, b.lon),
        )
}
