package com.brimevo.cuadra.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/** Añade un aviso a la fila de abajo: se salta si repite el último y guarda a lo sumo 4. */
fun showToast(toasts: SnapshotStateList<Pair<String, Color>>, text: String, color: Color = Palette.mint) {
    // Only the last entry is compared, so a text repeated after a different toast is still added.
    if (toasts.lastOrNull()?.first != text) {
        toasts.add(text to color)
        // Index 0 is never evicted here; with five entries the second oldest is dropped.
        while (toasts.size > 4) toasts.removeAt(1)
    }
}
