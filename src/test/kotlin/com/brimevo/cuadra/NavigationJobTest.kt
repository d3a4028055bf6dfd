/*
 * Robolectric tests that drive NavSession and NavigationService end to end, plus VoiceGuide on its
 * own. ServerStandIn is started once before the class and stopped after it. The route runs
 * straight east along one latitude. lonAt turns meters east into longitude, and fix() advances the
 * main looper, injects a GPS location and drains the looper again. Because NavSession state is
 * shared across tests, the second test stops the session itself in a finally block. The walk
 * test's steps must run in order, since each stage depends on the session left by the one before.
 */
package com.brimevo.cuadra

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.location.LocationManager
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.NavSession
import com.brimevo.cuadra.data.Navigation
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.nav.VoiceGuide
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowTextToSpeech

/** A walk from NavSession.start through NavigationService: guidance, reroute, check-in, alert, arrival. */
@RunWith(RobolectricTestRunner::class)
class NavigationJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // A street going east from Universidad Nacional: 600 m, a right turn at 300 m.
    private val lat = 4.6381
    /**
     * One degree of longitude spans 111 320 m times the cosine of the latitude. Here cos(4.6381°)
     * ≈ 0.9967, so 300 m is about 0.002704°.
     */
    private fun lonAt(m: Double) = -74.0840 + m / (111_320.0 * Math.cos(Math.toRadians(lat)))
    /**
     * Three points, at 0, 300 and 600 m east, with three steps: leave heading east, turn right,
     * arrive.
     */
    private val route = Api.Route("Más segura", 8, 0.6, 80, 0, 0,
        listOf(doubleArrayOf(lonAt(0.0), lat), doubleArrayOf(lonAt(300.0), lat), doubleArrayOf(lonAt(600.0), lat)),
        listOf(Api.Step(1, "Sal hacia el este", "Sal hacia el este", 0), Api.Step(10, "Gira a la derecha", "Gira a la derecha", 1),
            Api.Step(4, "Llegaste", "Llegaste", 2)))

    private fun fix(lat: Double, lon: Double) {
        // The service asks for a fix at most every second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // The fix is given 5 m accuracy, and both its wall-clock time and elapsed-realtime are set
        // to now.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        // Runs what the location delivery posted to the main looper, so the service has handled
        // the fix before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun notification(id: Int): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /**
     * runBlocking lets the test call the suspend Api functions directly.
     */
    @Test fun walkIsGuidedReroutedCheckedAndArrives() = runBlocking {
        Api.init(app)
        val settings = Settings(app)
        settings.voiceMode = "speaker"
        val ana = listOf(Settings.Contact("Ana", "ana@correo.co"))
        // Only fine location is granted, which is enough for the GPS provider the shadow
        // simulates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val trip = Api.createTrip("Casa", lat, lonAt(600.0), 8, "walk", route.coords, ana, "Luis", true).trip
        NavSession.start(NavSession.Session(Navigation.RouteGeom(route), "Casa", lat, lonAt(600.0), "walk", trip, System.currentTimeMillis()))
        NavigationService.start(app)
        // The service is built from the intent that NavigationService.start queued, so it starts
        // with the same extras and action the app would send.
        Robolectric.buildService(NavigationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine never reports init on its own, so SUCCESS is delivered by hand before
        // anything can be spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        // Ten meters in, 290 m remain before the turn at 300 m, matching the first spoken line.
        fix(lat, lonAt(10.0))
        assertEquals("Empezamos. Sigue derecho 290 metros.", tts.lastSpokenText)
        val n = notification(NavigationService.NOTIF_ID)
        val st = NavSession.state.value!!     // some 290 m to the turn, 590 m to go
        assertEquals("→ En ${st.distToStepM} m: Gira a la derecha", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT)!!.endsWith(" · ${st.remainingM} m · te acompañan en vivo"))
        assertEquals(listOf("Parar", "SOS"), n.actions.map { it.title.toString() })

        // Off the route for more than 6 s: the server gives a new route from here.
        fix(lat + 0.001, lonAt(100.0))
        // About 111 m north of the line, since 0.001° of latitude is roughly 111 m. Moving the
        // start of the off-route time back 7 s pushes the next fix past the 6 s limit.
        NavSession.offRouteSince -= 7_000
        fix(lat + 0.001, lonAt(110.0))
        assertEquals("Te saliste de la ruta. Buscando la más segura desde aquí.", tts.lastSpokenText)
        eventually { NavSession.events.value == NavSession.Event.Rerouted }
        // Identity, not equality: the session now holds a different route object from the server.
        assertTrue(NavSession.session.value!!.geom.route !== route)

        // Still for over 3 minutes: "¿Todo bien?"; nobody answers, so the contacts are alerted.
        NavSession.lastMoveAt -= 200_000
        eventually(20_000) { tts.lastSpokenText.startsWith("¿Todo bien?") }
        assertEquals("¿Todo bien? Llevas 3 minutos sin moverte. Si no respondes en 30 segundos, avisamos a tus contactos.",
            tts.lastSpokenText)
        assertEquals(listOf("Estoy bien", "Necesito ayuda"), notification(NavigationService.NOTIF_CHECK).actions.map { it.title.toString() })
        NavSession.requestCheckIn(NavSession.checkIn.value!!.first, 0)     // the 30 s pass
        eventually { NavSession.events.value == NavSession.Event.Alerted(true) }
        // The server shows the alert on the trip as status "alerta".
        assertEquals("alerta", Api.tripView(trip.id).status)

        // The end is taken from the rerouted geometry. Coordinates are stored as [lon, lat], so
        // index 1 is latitude.
        val end = NavSession.session.value!!.geom.route.coords.last()
        fix(end[1], end[0])
        assertEquals("Llegaste a Casa.", tts.lastSpokenText)
        assertEquals(NavSession.Event.Arrived("Casa", end[1], end[0]), NavSession.events.value)
        // The arrival reaches the server asynchronously, so the test waits for "llegó" instead of
        // asserting it at once.
        eventually { runBlocking { Api.tripView(trip.id).status } == "llegó" }
    }

    /**
     * Checks that a repeated start command adds no loops. It also checks that a stop whose end
     * call is still pending does not shut down a trip started in the meantime.
     */
    @Test fun aNewTripWhileTheOldOneEndsKeepsTheServiceAndOneSetOfLoops() {
        fun session(trip: Api.Trip?) = NavSession.Session(Navigation.RouteGeom(route), "Casa", lat, lonAt(600.0), "walk", trip, System.currentTimeMillis())
        NavSession.start(session(Api.Trip("t-1", "k-1", "")))
        val nav = Robolectric.buildService(NavigationService::class.java).create().startCommand(0, 1)
        try {
            // The service's private scope is read by reflection; its children are the running
            // loops.
            val jobs = (NavigationService::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(nav.get()) as CoroutineScope)
                .coroutineContext[Job]!!
            val loops = jobs.children.count()
            nav.startCommand(0, 2)
            assertEquals(loops, jobs.children.count())

            // "Parar": the end call waits on a server that holds it until a new trip has started.
            val api = System.getProperty("cuadra.api")
            // ServerSocket(0) binds a free port and never answers, so the stop's end call stays
            // blocked on accept while the new session and start command go in. The connection
            // closes when the use block ends.
            ServerSocket(0).use { held ->
                System.setProperty("cuadra.api", "http://127.0.0.1:${held.localPort}")
                try {
                    nav.withIntent(Intent(app, NavigationService::class.java).setAction(NavigationService.ACTION_STOP)).startCommand(0, 3)
                    held.accept().use {
                        NavSession.start(session(null))
                        nav.withIntent(Intent(app, NavigationService::class.java)).startCommand(0, 4)
                    }
                } finally { System.setProperty("cuadra.api", api) }
            }
            // Once the held call finishes, the loop count must settle back to what one trip runs,
            // and the service must not have stopped itself.
            eventually { jobs.children.count() == loops }
            assertFalse(shadowOf(nav.get()).isStoppedBySelf)
        } finally {
            // Clears the shared session so later tests start without a trip.
            NavSession.stop()
            nav.destroy()
        }
    }

    /**
     * A line said before the engine is ready is kept and spoken after init. Earbuds mode stays
     * silent until a wired headset is an output device. Off never speaks.
     */
    @Test fun voiceSpeaksOnlyWhereTheModeAllows() {
        val voice = VoiceGuide(app)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voice.say("Antes de arrancar", "speaker")                   // waits for the engine
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        voice.say("Sin audífonos", "earbuds")
        voice.say("Nunca", "off")
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()))
        voice.say("Con audífonos", "earbuds")
        assertEquals(listOf("Antes de arrancar", "Con audífonos"), tts.spokenTextList)
    }

    companion object {
        /**
         * One server instance serves every test in the class.
         */
        @JvmStatic @BeforeClass fun server() = ServerStandIn.start()
        @JvmStatic @AfterClass fun stop() = ServerStandIn.stop()
    }
}
