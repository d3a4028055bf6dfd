/*
 * Shows single Compose screen parts under Robolectric through createComposeRule, giving each its
 * real inputs and checking the texts it renders and the callbacks it fires. The init block
 * registers a bare ComponentActivity with Robolectric's package manager so the rule can launch
 * one. Tests that need risk layers, areas, sign-in or an update download use the server
 * ServerStandIn starts once for the class. The last test builds a MapLibre style and checks the
 * sources and layers MapLayers adds to it.
 */
package com.brimevo.cuadra.ui

import android.Manifest
import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.brimevo.cuadra.ServerStandIn
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.Report
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.ReportType
import com.brimevo.cuadra.data.RiskScale
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.SosReadiness
import com.brimevo.cuadra.data.Updater
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screen parts, one job each, shown under Robolectric with their real inputs (server stand-in where they use it). */
@RunWith(RobolectricTestRunner::class)
class UiPartsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = Settings(app)
    /**
     * Fixed once per instance, so report ages and "time ago" texts are measured from the same
     * moment.
     */
    private val now = System.currentTimeMillis()

    /**
     * Runs before the rule launches its activity, which would otherwise not resolve under
     * Robolectric.
     */
    init {
        // The compose rule opens a bare ComponentActivity, which only the test manifest would declare.
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            name = ComponentActivity::class.java.name; packageName = app.packageName
        })
    }

    @get:Rule val rule = createComposeRule()

    /**
     * Report helper: one hour of life, score 1.0, and not the user's own.
     */
    private fun report(type: ReportType, lat: Double, lon: Double) =
        Report(type = type, lat = lat, lon = lon, createdAt = now, expiresAt = now + 3_600_000, score = 1.0, mine = false)

    @Test fun routeSheetSelectsExplainsAndGoes() {
        // The two coordinates are given longitude first, then latitude.
        fun route(label: String, min: Int, safety: Int, hot: Int) = Api.Route(label, min, 1.5, safety, hot, 0,
            listOf(doubleArrayOf(-74.064, 4.648), doubleArrayOf(-74.072, 4.602)), emptyList())
        val plan = Api.RoutePlan(listOf(route("Rápida", 18, 40, 600), route("Segura", 22, 82, 0)), "SIEDCO 2021–2023")
        var selected by mutableIntStateOf(0)
        var went = false
        rule.setContent {
            RouteSheet(plan, false, null, "walk", selected, onMode = {}, onSelect = { selected = it }, onClose = {},
                onGo = { went = true }, contactName = "Ana")
        }
        // The fast route is selected first and is shown with its time in high-risk zones.
        rule.onNodeWithText("La más rápida · 7 min por zonas altas").assertExists()
        rule.onNodeWithText("Segura").performClick()
        assertEquals(1, selected)
        // The other route's note compares it to the fast one: 22 - 18 = +4 min.
        rule.onNodeWithText("+4 min · evita 7 min de zonas altas").assertExists()
        rule.onNodeWithText("Avisar a Ana").assertExists()
        rule.onNodeWithText("Seguridad por cuadra: SIEDCO 2021–2023", substring = true).assertExists()
        rule.onNodeWithText("Ir por esta ruta  →").performClick()
        assertTrue(went)
    }

    @Test fun zoneSheetExplainsTheAreaAndLiveReports() {
        runBlocking { assertTrue(BaseRisk.loadRemote(app)); assertTrue(Areas.loadRemote(app)) }
        // Chapinero Central, as MapScreen's zoneAt reads a tapped point.
        val (lat, lon) = 4.648 to -74.064
        // Reads risk for hour 21; the non-null assertion fails if the point lies outside the
        // loaded layer.
        val risk = BaseRisk.riskOrNull(lat, lon, 21)!!
        val area = Areas.get(BaseRisk.areaIdAt(lat, lon))!!
        // The report sits 0.001° of latitude north of the tap, about 111 m, the distance the sheet
        // prints below.
        rule.setContent { ZoneSheet(ZoneInfo(lat, lon, risk, area, listOf(report(ReportType.CELULAR, lat + 0.001, lon))), {}, {}) }
        rule.onNodeWithText(area.name).assertExists()
        rule.onNodeWithText(RiskScale.band(risk).word).assertExists()
        rule.onNodeWithText("Barrio de Chapinero · Bogotá").assertExists()
        rule.onNodeWithText("Robo de celular · hace un momento · 111 m").assertExists()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test fun reportSheetPicksAType() {
        var picked: ReportType? = null
        // skipPartiallyExpanded opens the sheet fully, so the type list can be clicked.
        rule.setContent { ReportSheet(rememberModalBottomSheetState(skipPartiallyExpanded = true), {}, { picked = it }) }
        rule.onNodeWithText("¿Qué pasó?").assertExists()
        rule.onNodeWithText("Robo de celular").performClick()
        assertEquals(ReportType.CELULAR, picked)
    }

    @Test fun emailFormRefusesAnAddressThatIsNotOne() {
        rule.setContent { EmailVerifyForm(ReportStore(app), settings, {}) }
        // The only text field is found by its set-text action. The address has no domain suffix.
        rule.onNode(hasSetTextAction()).performTextReplacement("ana@correo")
        rule.onNodeWithText("Enviarme el código").performClick()
        rule.onNodeWithText("Escribe un correo válido, como nombre@correo.example").assertExists()
        // No code request was made, since the "code sent" message never appears.
        rule.onNodeWithText("Te enviamos un código", substring = true).assertDoesNotExist()
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Test fun sosReadinessSheetOffersEachFix() {
        // Location is granted, so the sheet shows only the other missing pieces. verified = false
        // makes it offer the verify fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var added = false
        var verify = false
        val report = SosReadiness.check(app, settings, verified = false)
        // The third callback is the verify fix and the fourth is adding a contact.
        rule.setContent { SosReadinessSheet(report, settings, {}, {}, { verify = true }, { added = true }, {}, {}) }
        rule.onNodeWithText("Tu SOS no está listo").assertExists()
        rule.onNodeWithText("Falta: llamar al 123 sin tocar nada", substring = true).assertExists()
        // performScrollTo brings the button into view inside the scrolling sheet before clicking.
        rule.onNodeWithText("Agregar").performScrollTo().performClick()
        rule.onNodeWithText("Verificar").performScrollTo().performClick()
        assertTrue(added && verify)
    }

    @Test fun updateDialogDownloadsThenAsksToInstallAndSkips() {
        // The non-null assertion fails the test if the server offers no release.
        val release = runBlocking { Updater.check(app) }!!
        val progress = mutableFloatStateOf(0f)
        val downloading = mutableStateOf(false)
        val shown = mutableStateOf<Updater.Release?>(release)
        val needsPerm = mutableStateOf(false)
        rule.setContent {
            shown.value?.let { r ->
                UpdateDialog(r, downloading.value, progress.floatValue, needsPerm.value, onUpdate = { downloading.value = true },
                    onGrantPermission = {}, onLater = { Updater.skip(app, r); shown.value = null })
            }
        }
        rule.onNodeWithText("Nueva versión ${release.versionName}").assertExists()
        rule.onNodeWithText("Actualizar").performClick()
        // Clicking only sets downloading, so the dialog shows 0% until downloadUpdate runs.
        rule.onNodeWithText("Descargando… 0%").assertExists()
        // The download runs here rather than in a composition coroutine: the test recomposer is
        // unconfined, so after the network call that coroutine would recompose on the IO thread.
        runBlocking { downloadUpdate(app, release, progress, downloading, shown, needsPerm, mutableStateListOf<Pair<String, Color>>()) }
        rule.onNodeWithText("Permitir e instalar").assertExists()
        // The saved APK is exactly the size the release announced.
        assertEquals(release.size, File(app.cacheDir, "updates/cuadra-${release.versionCode}.apk").length())
        rule.onNodeWithText("Después").performClick()
        // After "Después" skips it, check no longer offers the same release.
        assertNull(runBlocking { Updater.check(app) })
    }

    @Test fun profileAddsAContactAndErasesEverything() {
        var erased = false
        rule.setContent { ProfileScreen(Gamification(app), ReportStore(app), settings, Triple(3, 1, 0), {}, { erased = true }, {}, 1) }
        rule.onNodeWithText("Nadie todavía", substring = true).assertExists()
        rule.onNodeWithText("＋ Agregar contacto").performScrollTo().performClick()
        rule.onNodeWithText("Nombre (ej. Mamá)").performTextInput("Mamá")
        // The mixed case and trailing space are stored trimmed and lowercased, as the next
        // assertion shows.
        rule.onNodeWithText("Correo").performTextInput("Mama@Correo.co ")
        rule.onNodeWithText("Guardar").performClick()
        assertEquals(listOf(Settings.Contact("Mamá", "mama@correo.co")), settings.contacts)
        rule.onNodeWithText("mama@correo.co").assertExists()
        rule.onNodeWithText("Borrar todo de este dispositivo").performScrollTo().performClick()
        rule.onNodeWithText("¿Borrar todo?").assertExists()
        // Erasing only happens after the confirmation dialog's button.
        rule.onNodeWithText("Borrar").performClick()
        assertTrue(erased)
    }

    @Test fun tripFollowCardShowsTheLiveTrip() {
        var called = false
        // Last signal 120_000 ms ago gives "hace 2 min", 12 gives the arrival estimate, and status
        // "detenido" gives the not-moving line.
        val view = Api.TripView("detenido", "Ana", "Museo del Oro", 4.6019, -74.072, now - 120_000, 12, null, listOf("Luis"))
        rule.setContent { TripFollowCard(view, null, { called = true }, {}) }
        rule.onNodeWithText("Ana va a Museo del Oro").assertExists()
        rule.onNodeWithText("Lleva varios minutos sin moverse").assertExists()
        rule.onNodeWithText("Última señal hace 2 min · llega en unos 12 min").assertExists()
        rule.onNodeWithText("👥 Luis").assertExists()
        rule.onNodeWithText("📞 Llamar al 123").performClick()
        assertTrue(called)
    }

    @Test fun contactAlertScreenShowsTheEmergency() {
        var coming = false
        // 300_000 ms and 60_000 ms ago give "hace 5 min" and "última señal hace 1 min", and 2 is
        // the audio count.
        val alert = Api.Alert("t1", "Ana", "Mamá", "SOS", now - 300_000, now - 60_000, 2, "https://cuadra.example/t/t1", listOf("Luis"))
        rule.setContent { ContactAlertScreen(alert, "Luis", { coming = true }, {}, {}) }
        rule.onNodeWithText("pidió ayuda · SOS").assertExists()
        rule.onNodeWithText("te tiene como \"Mamá\"").assertExists()
        rule.onNodeWithText("hace 5 min · última señal hace 1 min · 2 audio(s)").assertExists()
        rule.onNodeWithText("🏃 Voy en camino").performClick()
        assertTrue(coming)
    }

    @Test fun mapLayersPutTheRiskOfAnHourAndTheReportsOnTheMap() {
        runBlocking { assertTrue(BaseRisk.loadRemote(app)) }
        // The cache is written before the ReportStore is built so the store loads this report from
        // it.
        File(app.filesDir, "reports_cache.json").writeText(JSONArray().put(report(ReportType.ATRACO, 4.648, -74.064).toJson()).toString())
        val store = ReportStore(app)
        lateinit var style: Style
        lateinit var layers: MapLayers
        // The test relies on these callbacks running before the next line; lateinit would throw
        // otherwise.
        MapView(app).getMapAsync { map ->
            map.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/dark")) {
                style = it; layers = MapLayers(app, it, store.geoJson(now))
            }
        }
        layers.showRisk(21)
        val risk = style.getSourceAs<GeoJsonSource>("risk")!!.json
        // showRisk(21) sets the "risk" source to exactly BaseRisk.layer(21).
        assertEquals(BaseRisk.layer(21), risk)
        assertTrue("\"risk\":" in risk)
        assertTrue("\"icon\":\"rep-ATRACO\"" in style.getSourceAs<GeoJsonSource>("reports")!!.json)
        assertTrue("rep-ATRACO" in style.images)
        // MapLayers adds exactly these four layers, in this order.
        assertEquals(listOf("risk", "routes", "reports-pulse", "reports"), style.layers.map { it.id })
    }

    companion object {
        /**
         * One server start covers the whole class, since several tests fetch from it.
         */
        @BeforeClass @JvmStatic fun startServer() = ServerStandIn.start()
        @AfterClass @JvmStatic fun stopServer() = ServerStandIn.stop()
    }
}
