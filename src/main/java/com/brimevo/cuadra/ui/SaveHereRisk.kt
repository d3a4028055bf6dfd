/*
 * Saves the risk for the current hour and place to the widget, and nowHour must be a valid index
 * into hereRisks.
 */
package com.brimevo.cuadra.ui

import android.content.Context
import com.brimevo.cuadra.SafetyWidget

fun saveHereRisk(context: Context, hereRisks: List<Double>, nowHour: Int, place: String) {
    SafetyWidget.save(context, hereRisks[nowHour], place)
}
