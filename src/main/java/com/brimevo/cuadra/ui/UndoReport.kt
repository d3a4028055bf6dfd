/*
 * Undoes a report through the store. On success it reverts the reward, bumps the XP and report
 * counters, ticks haptics and confirms. On failure it shows an ApiException's message, or else
 * offline text.
 */
package com.brimevo.cuadra.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

import com.brimevo.cuadra.data.ApiException
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.ReportStore

/** Deshace un reporte propio y revierte su recompensa. */
suspend fun undoReport(
    store: ReportStore,
    gone: Undoable,
    gamification: Gamification,
    haptics: Haptics,
    xpVersion: MutableIntState,
    reportsVersion: MutableIntState,
    toasts: SnapshotStateList<Pair<String, Color>>,
) {
    store.undo(gone.id).onSuccess {
        // Reverting uses the reward, type and GPS flag stored in the undone item.
        gamification.revert(gone.reward, gone.type, gone.hadGps)
        // Bumping both counters lets code that reads them refresh.
        xpVersion.intValue++
        reportsVersion.intValue++
        haptics.tick()
        showToast(toasts, "Listo, lo quitamos.", Palette.sky)
    }.onFailure { e ->
        showToast(
            toasts,
            (e as? ApiException)?.message ?: "Sin conexión: no se pudo deshacer.",
            Palette.coral,
        )
    }
}
