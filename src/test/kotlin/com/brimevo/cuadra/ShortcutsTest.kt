/*
 * Checks the three ways into SOS and risk that start outside the app's own screens, each under
 * Robolectric with the platform side supplied by the test. The tile test binds SosTileService to a
 * hand-built Quick Settings host, clicks it, fires the PendingIntent the host captured and opens
 * MainActivity with the resulting intent. The volume test calls SilentSosService's key handler
 * directly and moves the main looper's clock to tell a short press from a held one. The widget
 * test stores a place's hourly risk and reads the rendered widget views back.
 */
package com.brimevo.cuadra

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.view.KeyEvent
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.test.core.app.ApplicationProvider
import com.brimevo.cuadra.data.RiskScale
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.ui.saveHereRisk
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SOS starts outside the app (Quick Settings tile, volume button) and the home-screen widget. */
@RunWith(RobolectricTestRunner::class)
class ShortcutsTest {
    /**
     * Started activities and services are recorded on this context, so shadowOf(app) can read them
     * back.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun tileOpensTheAppWithTheSosAction() {
        // System UI's side of the tile: it receives the PendingIntent the tile launches.
        var launched: PendingIntent? = null
        // Only startActivity records anything; every other member is a no-op or a fixed answer,
        // which is enough for the tile to bind and click.
        val qs = object : IQSService.Stub() {
            override fun startActivity(token: IBinder?, pi: PendingIntent?) { launched = pi }
            override fun getTile(token: IBinder?): Tile? = null
            override fun updateQsTile(tile: Tile?, token: IBinder?) {}
            override fun updateStatusIcon(token: IBinder?, icon: Icon?, text: String?) {}
            override fun onShowDialog(token: IBinder?) {}
            override fun onStartActivity(token: IBinder?) {}
            override fun isLocked() = false
            override fun isSecure() = false
            override fun startUnlockAndRun(token: IBinder?) {}
            override fun onDialogHidden(token: IBinder?) {}
            override fun onStartSuccessful(token: IBinder?) {}
        }
        // TileService takes its host binder and token from the bind intent's "service" and "token"
        // extras, so binding with them gives the tile a host to call back into.
        val bind = Intent().putExtras(Bundle().apply { putBinder("service", qs); putBinder("token", Binder()) })
        Robolectric.buildService(SosTileService::class.java, bind).create().bind().get().onClick()

        // Sending the captured PendingIntent makes Robolectric record the activity start it
        // carries, which nextStartedActivity then returns.
        launched!!.send()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name to AppIntents.ACTION_SOS, open.component!!.className to open.action)
        // Creating MainActivity with that intent turns the action into an AppIntents command
        // tagged with the tile's source.
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        assertEquals(AppIntents.Command.Sos("ajustes_rapidos"), AppIntents.command.value)
    }

    @Test fun holdingVolumeUpThreeSecondsFiresTheSos() {
        Settings(app).silentSos = true
        val service = Robolectric.buildService(SilentSosService::class.java).create().get()
        // onKeyEvent is a protected AccessibilityService callback, so it is reached by reflection
        // with access forced on.
        val onKey = SilentSosService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
        val looper = shadowOf(Looper.getMainLooper())

        // A short press only changes the volume.
        onKey.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        looper.idleFor(Duration.ofSeconds(1))
        onKey.invoke(service, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        // The key is released after one second, before the three-second hold, and the five further
        // idle seconds show that no delayed SOS was left queued.
        looper.idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(app).nextStartedService)

        // This time no key-up follows, so three seconds of looper time is enough for the hold to
        // start SosService with the volume source.
        onKey.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        looper.idleFor(Duration.ofSeconds(3))
        val sos = shadowOf(app).nextStartedService
        assertEquals(SosService::class.java.name, sos.component!!.className)
        assertEquals("com.brimevo.cuadra.SOS_TRIGGER" to "volumen", sos.action to sos.getStringExtra("source"))
    }

    @Test fun widgetShowsTheRiskOfTheSavedPlace() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(SafetyWidget::class.java, R.layout.widget_safety)

        // Only index 22 of the 24 hourly values is 0.62, and hour 22 is passed, so the widget
        // reads 0.62 as 62/100 in the band shown as "Alto".
        saveHereRisk(app, List(24) { if (it == 22) 0.62 else 0.1 }, 22, "Casa")
        val view = widgets.getViewFor(id)
        assertEquals("Casa", view.findViewById<TextView>(R.id.widget_place).text.toString())
        val risk = view.findViewById<TextView>(R.id.widget_risk)
        assertEquals("Alto · 62/100", risk.text.toString())
        assertEquals(RiskScale.band(0.62).text.toArgb(), risk.currentTextColor)
    }
}
