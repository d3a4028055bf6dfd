/*
 * A Quick Settings tile that always shows as inactive. Tapping it opens the app with the SOS
 * action, tagged as coming from quick settings, and collapses the panel.
 */
package com.brimevo.cuadra

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Quick Settings shortcut that opens the app with the SOS action. */
class SosTileService : TileService() {

    override fun onStartListening() {
        qsTile?.apply {
            state = Tile.STATE_INACTIVE
            label = getString(R.string.tile_sos)
            // Tile subtitles exist only from API 29.
            if (Build.VERSION.SDK_INT >= 29) subtitle = "Un toque"
            updateTile()
        }
    }

    override fun onClick() {
        val intent: Intent = AppIntents.open(this, "com.brimevo.cuadra.action.SOS", "ajustes_rapidos")
        // On API 34 and later, the tile must launch through a PendingIntent. Older versions use
        // the deprecated Intent overload.
        if (Build.VERSION.SDK_INT >= 34) {
            val pending = PendingIntent.getActivity(
                this,
                33,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivityAndCollapse(pending)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }
}
