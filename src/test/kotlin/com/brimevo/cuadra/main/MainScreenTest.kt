/*
 * Drives MainActivity as a person would, finding and tapping Compose nodes by their text, against
 * the local server the companion starts once per class. Tests open the screen through open(),
 * which also dismisses the server's update offer. They then wait on visible text with await(),
 * because loading, server replies and Robolectric's looper all run asynchronously. Map state is
 * read from the MapLibre map found in the window. Other people are simulated by raw HTTP through
 * other(), each with its own install id. setUp resets process-wide state and the location fix, and
 * close() tears the activity down so its loops stop before the next test.
 */
package com.brimevo.cuadra.main

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.pm.PackageManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertContentDescriptionContains
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.brimevo.cuadra.AppIntents
import com.brimevo.cuadra.MainActivity
import com.brimevo.cuadra.NavigationService
import com.brimevo.cuadra.R
import com.brimevo.cuadra.SafetyWidget
import com.brimevo.cuadra.ServerStandIn
import com.brimevo.cuadra.SosService
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.Feedback
import com.brimevo.cuadra.data.NavSession
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.ui.ReportProblemUi
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

/** The main screen's jobs, from MainActivity as a person uses them, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
// A tall phone; at 360 dp and wider the profile's contact dialog (three outlined fields) keeps relaying
// out under Robolectric and never gets idle.
@Config(qualifiers = "es-rCO-w320dp-h780dp")
class MainScreenTest {
    /**
     * The rule is empty because Robolectric launches MainActivity; the rule only queries and acts
     * on what that activity composes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = Settings(app)
    /**
     * open() assigns this. A test that fails before opening leaves it uninitialised, which close()
     * tolerates through runCatching.
     */
    private lateinit var screen: ActivityController<MainActivity>

    // Chapinero Central, where the person stands.
    private val lat = 4.648
    private val lon = -74.064

    @Before fun setUp() {
        Api.init(app)
        Api.token = null
        // Drops any command a previous test left pending, so an old SOS or follow request is not
        // replayed on open.
        AppIntents.consume()
        // Also clears any navigation a previous test left running.
        NavSession.stop()
        ReportProblemUi.open = false
        // Skips onboarding so the map screen opens directly.
        settings.onboarded = true
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        fix(lat, lon)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // The risk layers and areas whole, whatever the previous test's screen left half loaded.
        runBlocking { BaseRisk.loadRemote(app); Areas.loadRemote(app) }
    }

    /** The screen goes, so that its loops don't run on into the next test. */
    @After fun close() { runCatching { screen.pause().stop().destroy() } }

    /**
     * Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads as
     * current on either clock.
     */
    private fun fix(la: Double, lo: Double) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = la; longitude = lo; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })

    /** Opens the app; the newer release the server offers is put off ("Después") unless [keepUpdate]. */
    private fun open(intent: Intent? = null, keepUpdate: Boolean = false) {
        // setup() runs create, start and resume, so the screen is live when open returns.
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        if (!keepUpdate) {
            // The server offers a newer release until it is skipped. Waiting for the dialog before
            // tapping "Después" keeps it from covering later taps.
            await("Nueva versión", true)
            tap("Después")
        }
    }

    /**
     * Searching the unmerged tree also finds text inside merged nodes, such as button labels.
     */
    private fun has(text: String, sub: Boolean = false) = rule.onAllNodes(hasText(text, substring = sub), true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [text]; on a time-out prints what the screen shows. */
    private fun await(text: String, sub: Boolean = false) = try { rule.waitUntil(20_000) { has(text, sub) } } catch (e: Throwable) {
        rule.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { dump(it) }; throw e
    }
    private fun dump(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("en pantalla: $it") }; n.children.forEach { dump(it) } }
    private fun tap(text: String, sub: Boolean = false) =
        rule.onNode(hasText(text, substring = sub), true).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Matches a field by its label or placeholder text, since an empty field has no other text to
     * match.
     */
    private fun type(field: String, text: String) = rule.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextInput(text)
    /**
     * The raw GeoJSON of the map's "reports" source, which tests search for report ids.
     */
    private fun reportsOnMap() = map.style!!.getSourceAs<GeoJsonSource>("reports")!!.json
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Depth-first search of the view tree for the first MapView.
     */
    private fun View.mapView(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).mapView() } }
    private val map: MapLibreMap get() {
        var m: MapLibreMap? = null
        // Assumes the map is already loaded, so getMapAsync calls back at once. If it is not, m
        // stays null and the !! fails.
        screen.get().window.decorView.mapView()!!.getMapAsync { m = it }
        return m!!
    }

    /** A call to the server as someone else (their own phone and verified e-mail). */
    private fun other(email: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        fun call(m: String, p: String, b: JSONObject?, token: String?): JSONObject {
            val c = URL(System.getProperty("cuadra.api") + p).openConnection() as HttpURLConnection
            c.requestMethod = m
            c.setRequestProperty("X-Install-Id", "phone-$email")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (b != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(b.toString().toByteArray()) }
            }
            // Error bodies are parsed as JSON as well, so a test can read the server's message on
            // a status of 400 or above.
            return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).reader().readText())
        }
        // The start answer carries the code itself, and verify trades it for the bearer token used
        // on the real call.
        val code = call("POST", "/auth/start", JSONObject().put("email", email), null).getString("code")
        val token = call("POST", "/auth/verify", JSONObject().put("email", email).put("code", code), null).getString("token")
        return call(method, path, body, token)
    }

    /**
     * Returns the new report's id, so tests can look for it in the map source or the server's
     * list.
     */
    private fun otherReport(type: String, la: Double, lo: Double) =
        other("vecina@correo.co", "POST", "/reports", JSONObject().put("type", type).put("lat", la).put("lon", lo))
            .getJSONObject("report").getString("id")

    /** Signs this phone in, as the e-mail form would have. */
    private fun signIn(email: String) = ReportStore(app).markVerified(runBlocking { Api.authVerify(email, Api.authStart(email)!!) })

    @Test fun riskMapAndHourPreview() {
        open()
        await("oficial")
        val risk = map.style!!.getSourceAs<GeoJsonSource>("risk")!!
        // The layer loaded in setUp reaches the map as a feature collection with at least one
        // cell.
        assertTrue(JSONObject(risk.json).getJSONArray("features").length() > 0)
        await("Chapinero Central", true)
        // A tap on the 03:00 slot of the hour line previews that hour.
        rule.onNode(hasContentDescription("Riesgo por hora", substring = true)).performTouchInput { click(percentOffset(3.5f / 24, 0.5f)) }
        await("Vista previa · 03:00")
        tap("Ahora")
        await("Chapinero Central", true)
    }

    @Test fun locationAllowedLaterStartsTheFixAndSosKeepsItsSize() {
        // Location starts denied, so the screen has to offer to turn it on.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        await("Activar mi ubicación")
        await("Falta", true)
        // Both chips show on a 320 dp phone: SOS keeps its 56 dp (66 with its ring), "Reportar" stays.
        rule.onNode(hasContentDescription("SOS: llamar", substring = true)).assertWidthIsEqualTo(66.dp)
        rule.onNode(hasText("＋ Reportar")).assertIsDisplayed()
        assertTrue(map.locationComponent.lastKnownLocation == null)
        tap("Activar mi ubicación")
        // Robolectric records the permission request without showing a dialog, so the test grants
        // it and delivers the result itself.
        val asked = shadowOf(screen.get()).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The fix reaches the screen: the puck stands where the person is.
        rule.waitUntil(20_000) { map.locationComponent.lastKnownLocation?.latitude == lat }
    }

    @Test fun tapOnTheMapExplainsTheZone() {
        open()
        await("oficial")
        // About 222 m south of the person.
        map.click(LatLng(lat - 0.002, lon))
        await("¿Por qué este color?")
        assertTrue(has("Chapinero", true))
        tap("Cómo leer el mapa  →")
        await("Cada hexágono mide unos 200 m.")
    }

    @Test fun searchRoutesNavigateAndArrive() {
        open()
        type("Escribe tu próxima ruta", "museo")
        await("Museo del Oro")
        tap("Museo del Oro")
        await("Ir por esta ruta", true)
        tap("Ir por esta ruta", true)
        tap("Ya las conozco")
        // Robolectric only records the NavigationService start. Building the service from that
        // intent and running its first command begins tracking.
        val nav = Robolectric.buildService(NavigationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await("Terminar")
        await("enlace en vivo ✓")
        // Route coordinates are stored as [lon, lat], so they are swapped when passed to fix.
        val end = NavSession.session.value!!.geom.route.coords.last()
        // Advances the main looper two seconds before the fix at the route's end is delivered.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        fix(end[1], end[0])
        await("Llegaste bien")
        assertTrue(has("Museo del Oro"))
        tap("Toca para seguir")
        await("Tu día aquí")
        // The service is destroyed here because close() only tears down the activity.
        nav.destroy()
    }

    @Test fun searchShowsWhatTheServerAnswered() {
        // The saved place sits at the person's position, so choosing it gives the "already at the
        // destination" answer.
        settings.places = listOf(Settings.Place("Casa", "📍", lat, lon))
        open()
        type("Escribe tu próxima ruta", "zzzq")
        await("Nada encontrado para \"zzzq\"")
        rule.onNode(hasSetTextAction() and hasText("zzzq")).performTextClearance()
        // The no-result message disappearing once the query is cleared shows the list refreshed.
        rule.waitUntil(10_000) { !has("Nada encontrado", true) }
        tap("📍 Casa")
        await("Ya estás en el destino.")
        // The empty result came from a real server answer, not an offline message.
        assertTrue(!has("Sin conexión", true))
    }

    @Test fun reportGoesThroughTheEmailGateRewardsAndUndoes() {
        open()
        tap("＋ Reportar")
        await("Verifica tu correo")
        type("Correo electrónico", "luis@correo.co")
        tap("Enviarme el código")
        // The form's coroutine resumes off the main thread under the compose test rule: wait for its last
        // write (the field enabled again) so that its `code = ""` can't land after the typed code.
        rule.waitUntil(20_000) {
            rule.onAllNodes(hasSetTextAction() and hasText("Código (dev:", substring = true) and isEnabled())
                .fetchSemanticsNodes().isNotEmpty()
        }
        // The code field's label carries the issued code after "dev: ", and its six characters are
        // typed back.
        val code = rule.onNode(hasText("Código (dev:", substring = true), true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString().substringAfter("dev: ").take(6)
        type("Código", code)
        await("¿Qué pasó?")
        tap("Robo de celular")
        await("+20 XP")
        await("Deshacer")
        // A second report while the bar shows: the bar and "Deshacer" take the newest.
        tap("＋ Reportar")
        await("¿Qué pasó?")
        tap("Zona oscura / sola")
        await("🌑 Reportado", true)
        // Lists, by type name, the reports near the person that the server marks as this
        // reporter's own.
        val mine = { runBlocking { Api.reports(lat, lon, 50, ReportStore(app).reporterId) }.filter { it.mine }.map { it.type.name } }
        assertEquals(setOf("CELULAR", "OSCURO"), mine().toSet())
        tap("Deshacer")
        await("Listo, lo quitamos.")
        // Undo removes the newest report, the dark-zone one, and leaves the phone theft.
        assertEquals(listOf("CELULAR"), mine())
    }

    @Test fun voteOnSomeoneElsesReport() {
        // Another person's report about 222 m north, made before this phone signs in and opens.
        val id = otherReport("OSCURO", lat + 0.002, lon)
        signIn("luis@correo.co")
        open()
        // Waiting for the id in the source makes sure the click below lands on a loaded feature.
        rule.waitUntil(20_000) { reportsOnMap().contains(id) }
        map.click(LatLng(lat + 0.002, lon))
        await("¿Viste algo por aquí?  +10 XP")
        tap("Sí")
        await("+10 XP")
        // The "Sí" is counted on the server as one corroboration of that report.
        val r = runBlocking { Api.reports(lat, lon, 1000, "x") }.single { it.id == id }
        assertEquals(1, r.corroborations)
    }

    @Test fun newReportNearbyNotifiesAndShowsOnTheMap() {
        // This report exists before the app opens, so it is already on the map when the next one
        // arrives.
        val first = otherReport("ATRACO", lat, lon + 0.003)
        open()
        rule.waitUntil(20_000) { reportsOnMap().contains(first) }
        otherReport("CELULAR", lat + 0.001, lon)
        // Pausing and resuming is what makes the screen look for reports again here.
        screen.pause().resume()
        rule.waitUntil(20_000) { notifications().isNotEmpty() }
        // Only one notification appears, for the report created after opening.
        val n = notifications().single()
        // The report sits 0.001° north of the person, about 111 m.
        assertEquals("📱 Robo de celular a 111 m", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ver en el mapa", n.actions.single().title)
        // Delivering the notification's saved intent to the open activity centres the camera on
        // the report.
        screen.newIntent(shadowOf(n.contentIntent).savedIntent)
        rule.waitUntil(10_000) { map.cameraPosition.target == LatLng(lat + 0.001, lon) }
    }

    @Test fun quietHoursAndTypesKeepNearbyReportsSilent() {
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        settings.quietHours = true
        settings.quietFrom = h
        // The quiet window runs from this hour to the next, so now falls inside it. % 24 turns 23
        // into 0.
        settings.quietTo = (h + 1) % 24
        open()
        // Any GeoJSON in the source shows the first load finished.
        rule.waitUntil(20_000) { reportsOnMap().contains("features") }
        val during = otherReport("ATRACO", lat - 0.001, lon)
        screen.pause().resume()
        rule.waitUntil(20_000) { reportsOnMap().contains(during) }
        // The report reached the map, yet no notification was posted.
        assertTrue(notifications().isEmpty())
        // Torn down so the second open reads the changed settings from a fresh start.
        screen.pause().stop().destroy()

        // Out of quiet hours (a window across midnight), only the chosen types notify.
        settings.quietFrom = (h + 1) % 24
        // The window now runs from the next hour round to this one, so the current hour falls
        // outside it.
        settings.quietTo = h
        settings.alertTypes = setOf("OSCURO")
        // The first open already skipped the update offer, so this one does not wait for it.
        open(keepUpdate = true)
        rule.waitUntil(20_000) { reportsOnMap().contains(during) }
        val group = otherReport("GRUPO", lat - 0.001, lon + 0.001)
        otherReport("OSCURO", lat - 0.001, lon - 0.001)
        screen.pause().resume()
        rule.waitUntil(20_000) { notifications().isNotEmpty() && reportsOnMap().contains(group) }
        // Both reports lie 0.001° south and 0.001° east or west, about 111 m each way, roughly 156
        // m in all. Only the dark-zone type notifies.
        assertEquals("🌑 Zona oscura / sola a 156 m", notifications().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun profileSavesAPlaceAddsAContactAndErasesEverything() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget exists before the app opens, so saving a place has an instance to update.
        val widget = widgets.createWidget(SafetyWidget::class.java, R.layout.widget_safety)
        open()
        rule.onNode(hasContentDescription("Perfil y ajustes")).performClick()
        type("Tu nombre", "Luis")
        assertEquals("perfil", Feedback.screen)
        tap("＋ Guardar este lugar")
        type("Nombre", "Casa")
        tap("Guardar aquí")
        await("📍 Casa")
        // The home-screen widget shows the saved place's risk now.
        val view = widgets.getViewFor(widget)
        assertEquals("Casa", view.findViewById<TextView>(R.id.widget_place).text.toString())
        // The risk text is a band name followed by a score out of 100, whose value depends on the
        // served layer.
        assertTrue(view.findViewById<TextView>(R.id.widget_risk).text.matches(Regex(".+ · \\d+/100")))
        tap("＋ Agregar contacto")
        type("Nombre (ej. Mamá)", "Mamá")
        type("Correo", "mama@correo.co")
        tap("Guardar")
        assertEquals(listOf(Settings.Contact("Mamá", "mama@correo.co")), settings.contacts)
        tap("Borrar todo de este dispositivo")
        tap("Borrar")
        await("Listo. Todo borrado de este dispositivo.")
        assertTrue(settings.contacts.isEmpty())
        // The screen holds the fresh state too: no saved place to search, no contact counted, no name.
        assertEquals("mapa", Feedback.screen)
        rule.waitUntil(10_000) { !has("📍 Casa") }
        // SOS readiness now lists emergency contacts as missing.
        rule.onNode(hasContentDescription("Tu SOS no está listo", substring = true))
            .assertContentDescriptionContains("Contactos de emergencia", substring = true)
        rule.onNode(hasContentDescription("Perfil y ajustes")).performClick()
        // The section heading is shown upper-cased.
        await("Lugares guardados".uppercase())
        assertTrue(!has("Luis") && !has("📍 Casa") && !has("Mamá"))
    }

    @Test fun sosShowsItsBannerUntilSafe() {
        settings.contacts = listOf(Settings.Contact("Ana", "ana@correo.co"))
        open()
        rule.onNode(hasContentDescription("SOS: llamar", substring = true)).performClick()
        // Tapping SOS only records a start of SosService, which the test then builds and runs.
        val sos = Robolectric.buildService(SosService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await("Avisamos a Ana")
        tap("✓ Estoy a salvo")
        await("Avisamos a tus contactos que estás a salvo.")
        // The safe tap starts SosService again. Delivering that intent as command 2 ends the
        // session and removes the banner.
        sos.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        rule.waitUntil(10_000) { !has("✓ Estoy a salvo") }
    }

    @Test fun contactsAlertIsAnswered() {
        // Another person raises an SOS that lists this phone's e-mail as a contact, and the reply
        // carries the trip id.
        val sos = other("luisa@correo.co", "POST", "/sos", JSONObject().put("lat", lat).put("lon", lon).put("myName", "Luisa")
            .put("contacts", JSONArray().put(JSONObject().put("name", "Ana").put("email", "ana@correo.co"))))
        signIn("ana@correo.co")
        // The helper line the server stores is built from this name.
        settings.myName = "Ana"
        open()
        await("🚨 EMERGENCIA")
        assertTrue(notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "🚨 Luisa pidió ayuda" })
        tap("🏃 Voy en camino")
        await("Le avisamos que vas en camino.")
        val id = sos.getJSONObject("trip").getString("id")
        assertEquals(listOf("Ana va en camino"), runBlocking { Api.tripHelpers(id) })
    }

    @Test fun followsAContactsTrip() {
        val trip = other("luisa@correo.co", "POST", "/trips", JSONObject().put("destName", "Museo del Oro").put("myName", "Luisa"))
        // Opens straight onto the follow action, with the trip id as the code.
        open(AppIntents.open(app, AppIntents.ACTION_FOLLOW).putExtra("code", trip.getJSONObject("trip").getString("id")))
        await("Luisa va a Museo del Oro")
        await("En camino")
        // A wrong code: the server's word, and the other person's trip is gone.
        screen.newIntent(AppIntents.open(app, AppIntents.ACTION_FOLLOW).putExtra("code", "nada"))
        await("Ese trayecto no existe.")
        assertTrue(!has("Luisa va a Museo del Oro"))
    }

    @Test fun updateIsOfferedAndSkipped() {
        open(keepUpdate = true)
        await("Nueva versión 0.10")
        tap("Después")
        rule.waitUntil(5_000) { !has("Nueva versión 0.10") }
        screen.pause().stop().destroy()
        // A second open after "Después" shows no offer, so the skip persists across activity
        // instances.
        open(keepUpdate = true)
        await("Tu día aquí")
        assertTrue(!has("Nueva versión", true))
    }

    @Test fun shakeOpensTheProblemReport() {
        val sm = app.getSystemService(SensorManager::class.java)
        // Robolectric has no accelerometer until one is added.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        open()
        repeat(2) {
            // Each reading is 30 m/s² on x and 9.8 on z, a magnitude of about 31.6 m/s², roughly
            // 3.2 g. Two such readings 200 ms apart open the problem report.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(30f, 0f, 9.8f)).build())
            Thread.sleep(200)
        }
        await("Reportar un problema")
        type("Describe el problema", "El mapa no carga")
        tap("Enviar")
        // The form closing shows that the send finished.
        rule.waitUntil(10_000) { !ReportProblemUi.open }
        // The first feedback item the server holds is the message just sent.
        val fb = other("soporte@correo.co", "GET", "/feedback")
        assertEquals("El mapa no carga", fb.getJSONArray("items").getJSONObject(0).getString("message"))
    }

    companion object {
        /**
         * One server process for the whole class: it starts before the first test and stops after
         * the last.
         */
        @JvmStatic @BeforeClass fun server() = ServerStandIn.start()
        @JvmStatic @AfterClass fun stop() = ServerStandIn.stop()
    }
}
