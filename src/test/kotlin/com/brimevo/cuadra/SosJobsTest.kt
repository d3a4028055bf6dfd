/*
 * Runs the SOS, its drill and its cancel window end to end against the local server, which the
 * companion starts once per class. Each test asks SilentSos for an SOS, and start() then runs the
 * SosService start that call recorded, because Robolectric records service starts without running
 * them. Progress is read from SosSession's checklist state and from notification 51. What the
 * server received is checked by signing in as the contact and listing their alerts. setUp resets
 * the token, contact, sender name, permissions and GPS fix before every test, because Api and
 * SosSession are process-wide objects.
 */
package com.brimevo.cuadra

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.SosSession
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The SOS, its drill and its cancel window, from SilentSos through SosService to the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SosJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = Settings(app)

    @Before fun setUp() {
        Api.init(app)
        // Clears any sign-in an earlier test left, so the SOS runs unsigned unless a test signs in
        // itself.
        Api.token = null
        settings.contacts = listOf(Settings.Contact("Ana", "ana@correo.co"))
        settings.myName = "Luis"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE)
        // A fresh fix at Universidad Nacional.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // The 8 m accuracy is what the drill's "±8 m" location line reports.
            latitude = 4.6381; longitude = -74.0840; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    /** Runs what SilentSos asked for in SosService, as the system would. */
    private fun start(send: () -> Unit): ServiceController<SosService> {
        send()
        // The first command uses startId 1. Later commands from notification actions are sent to
        // the same controller with 2, so the same service instance handles them.
        return Robolectric.buildService(SosService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /**
     * 51 is the id under which these tests read the SOS notification.
     */
    private fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(51)

    /** The SOS alerts that Ana, signed in as a contact, sees. */
    private fun alertsForAna() = runBlocking {
        // authStart returns the login code, and authVerify trades it for a token. Clearing the
        // token afterwards makes the next requests unsigned again.
        Api.token = Api.authVerify("ana@correo.co", Api.authStart("ana@correo.co")!!).token
        Api.alerts().also { Api.token = null }
    }

    @Test fun sosTellsContactsCallsAndEndsSafe() {
        val sos = start { SilentSos.trigger(app, "boton") }
        // Waiting for the location line lets the service's queued steps run on the main looper
        // before the checklist is read.
        eventually { SosSession.mark("location") == SosSession.Mark.OK }

        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL to "tel:123", call.action to call.dataString)
        val lines = SosSession.state.value.items.associate { it.key to it.text }
        assertEquals("Llamando al 123", lines["call"])
        assertEquals("Avisamos a Ana", lines["contacts"])
        assertEquals("Ubicación en vivo compartida", lines["location"])
        val trip = SosSession.trip!!
        // Exactly one alert reaches the contact, for this SOS's trip and with the sender name set
        // in setUp.
        assertEquals(listOf(trip.id to "Luis"), alertsForAna().map { it.tripId to it.fromName })

        val n = notification()!!
        assertEquals("SOS activo", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.contains("✓ Avisamos a Ana"))
        assertEquals(listOf("Estoy a salvo", "Terminar"), n.actions.map { it.title.toString() })

        // "Estoy a salvo" from the notification.
        sos.withIntent(shadowOf(n.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(SosSession.active)
        // The trip's status changes on the server asynchronously, so it is polled.
        eventually { runBlocking { Api.tripView(trip.id).status } == "a_salvo" }
    }

    @Test fun volumeSosInAFreshProcessCarriesTheInstallAndSignIn() {
        ReportStore(app).markVerified(runBlocking { Api.authVerify("luis@correo.co", Api.authStart("luis@correo.co")!!) })
        // Both are blanked, so the report checked below is marked mine only if the SOS path
        // restores the install and sign-in from storage.
        Api.token = null; Api.installId = ""     // nothing read yet, as in a process the app never opened
        val sos = start { SilentSos.trigger(app, "volumen") }
        eventually { SosSession.mark("contacts") == SosSession.Mark.OK }
        // A verified SOS is also put on the map, as this phone's own report.
        assertTrue(runBlocking { Api.reports(4.6381, -74.0840, 100, "x") }.any { it.mine })
        // The second action, "Terminar", ends the session.
        sos.withIntent(shadowOf(notification()!!.actions[1].actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(SosSession.active)
    }

    @Test fun drillWalksTheChecklistAndAlertsNoOne() {
        start { SilentSos.drill(app, true) }
        // The drill signals its end by retitling the notification, which is what this waits for.
        eventually { notification()?.extras?.getString(Notification.EXTRA_TITLE) == "Simulacro terminado" }

        val lines = SosSession.state.value.items.associate { it.key to it.text }
        assertEquals("Aquí llamaríamos al 123", lines["call"])
        assertEquals("Avisaríamos a Ana (esta vez no le escribimos)", lines["contacts"])
        assertEquals("Ubicación lista (±8 m)", lines["location"])
        assertEquals("No publicamos nada en el mapa: es un simulacro", lines["report"])
        // After the drill the notification has no actions, no call was dialled and the contact
        // received no alert.
        assertTrue(notification()!!.actions.isNullOrEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alertsForAna().isEmpty())
    }

    @Test fun cancelWindowStopsTheSosBeforeAnyoneIsTold() {
        settings.sosCancelWindow = true
        start { SilentSos.trigger(app, "boton") }
        // A non-null cancelUntil is taken as the sign that the cancel window is running.
        eventually { SosSession.cancelUntil != null }
        SosSession.cancel()      // the banner's "Cancelar"
        eventually { !SosSession.state.value.active }

        // No contacts line, no trip and no call show that the cancel came before any of those
        // steps.
        assertNull(SosSession.mark("contacts"))
        assertNull(SosSession.trip)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(alertsForAna().isEmpty())
    }

    companion object {
        /**
         * One server process serves the whole class: it starts before the first test and stops
         * after the last.
         */
        @JvmStatic @BeforeClass fun server() = ServerStandIn.start()
        @JvmStatic @AfterClass fun stop() = ServerStandIn.stop()
    }
}
