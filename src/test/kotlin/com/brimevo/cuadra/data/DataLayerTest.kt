/*
 * Tests NavSession, BaseRisk, Gamification and SosReadiness with no server, building every input
 * inside the test. Positions lie on a straight 600 m street running east from BaseRisk's grid
 * origin. lonAt converts metres to longitude, and HexGrid finds the cells used to write risk
 * layers as GeoJSON strings. BaseRisk keeps the loaded layer between calls, so each test loads its
 * own with useFlat or loadCached before reading.
 */
package com.brimevo.cuadra.data

import android.Manifest
import android.app.Application
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the data layer does without the server: navigation, the risk layer, rewards, SOS readiness. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // A street going east from the grid's origin: 600 m, a right turn at 300 m, arrival at the end.
    private val lat = BaseRisk.ORIGIN_LAT
    /**
     * One degree of longitude spans 111,320 m times cos(latitude), so m metres east is m divided
     * by that. At the equator, 300 m is about 0.0027°.
     */
    private fun lonAt(m: Double) = BaseRisk.ORIGIN_LON + m / (111_320.0 * Math.cos(Math.toRadians(lat)))
    /**
     * The steps' last arguments 0, 1 and 2 line up with the three vertices, so the turn sits at
     * the 300 m vertex and arrival at 600 m.
     */
    private val route = Api.Route(
        "Más segura", 8, 0.6, 80, 0, 0,
        listOf(doubleArrayOf(lonAt(0.0), lat), doubleArrayOf(lonAt(300.0), lat), doubleArrayOf(lonAt(600.0), lat)),
        listOf(Api.Step(1, "Sal hacia el este", "Sal hacia el este", 0), Api.Step(10, "Gira a la derecha", "Gira a la derecha", 1),
            Api.Step(4, "Llegaste", "Llegaste", 2)),
    )

    private fun at(lat: Double, lon: Double) = Location("gps").apply { latitude = lat; longitude = lon }

    /** One cell per feature, written the way the server writes them ("risk" just before "cell"). */
    private fun layer(vararg cells: Pair<HexGrid.Cell, Double>) = """{"type":"FeatureCollection","features":[""" +
        cells.joinToString(",") { (c, r) -> """{"type":"Feature","properties":{"risk":$r,"cell":"${c.id}","aid":1}}""" } + "]}"

    private fun cellAt(m: Double) = HexGrid.cellFor(lat, lonAt(m), BaseRisk.ORIGIN_LAT, BaseRisk.ORIGIN_LON)

    @Test fun navigationFollowsTheRouteThenLeavesItAndArrives() {
        // The layer has only two cells: the start cell at 0.1 and the cell around 230 m at 0.9.
        BaseRisk.useFlat(layer(cellAt(0.0) to 0.1, cellAt(230.0) to 0.9), "prueba", null, null)
        NavSession.start(NavSession.Session(Navigation.RouteGeom(route), "Casa", lat, lonAt(600.0), "walk", null, 0L))

        // At 10 m the next step is the turn at 300 m. That leaves 290 m to the turn and 590 m to
        // the end, each allowed 3 m of slack.
        val start = NavSession.update(at(lat, lonAt(10.0)))!!
        assertEquals(1, start.stepIdx)
        assertEquals(290.0, start.distToStepM.toDouble(), 3.0)
        assertEquals(590.0, start.remainingM.toDouble(), 3.0)
        assertEquals("Gira a la derecha", start.instruction)
        assertFalse(start.offRoute || start.arrived)
        // The hot cell lies some 200 m ahead along the line.
        assertTrue(start.hotAheadM!! in 120..230)

        // At 450 m the turn is behind, so the arrival step applies. Progress is 450/600 = 0.75,
        // and the hot cell is behind, so no warning is given.
        val past = NavSession.update(at(lat, lonAt(450.0)))!!
        assertEquals(2, past.stepIdx)
        assertEquals(0.75f, past.progress, 0.01f)
        assertEquals(2, past.remainingMin)
        assertNull(past.hotAheadM)

        // 0.001° of latitude is about 111 m.
        assertTrue(NavSession.update(at(lat + 0.001, lonAt(450.0)))!!.offRoute)   // 111 m north of the street
        // A point 10 m short of the end counts as arrival.
        assertTrue(NavSession.update(at(lat, lonAt(590.0)))!!.arrived)
        NavSession.stop()
        // Once stopped, update returns null for any position.
        assertNull(NavSession.update(at(lat, lonAt(0.0))))
    }

    @Test fun riskLayerIndexesCellsAndFindsTheNearestHotterZone() {
        // A layer with no features is refused.
        assertFalse(BaseRisk.useFlat("""{"type":"FeatureCollection","features":[]}""", "vacía", null, null))
        assertTrue(BaseRisk.useFlat(layer(cellAt(0.0) to 0.1, cellAt(230.0) to 0.6, cellAt(460.0) to 0.9), "oficial", null, null))
        assertEquals(0.6, BaseRisk.riskAt(lat, lonAt(230.0), 13), 1e-6)
        // The area id comes from the feature's "aid" property, which layer() writes as 1.
        assertEquals(1, BaseRisk.areaIdAt(lat, lonAt(0.0)))
        val near = BaseRisk.nearestHigher(lat, lonAt(0.0), 13)!!
        assertEquals(0.6, near.risk, 1e-6)
        assertEquals("Zona alta a 200 m al sureste", near.phrase)   // the hot cell's centre
        // From the 0.6 cell only a band above Alto counts, and that lies farther east.
        assertEquals(0.9, BaseRisk.nearestHigher(lat, lonAt(230.0), 13)!!.risk, 1e-6)
        // From the 0.9 cell no higher band exists, so there is nothing to find.
        assertNull(BaseRisk.nearestHigher(lat, lonAt(460.0), 13))
    }

    /**
     * loadCached reads both files from filesDir. The label's "label" becomes remoteSource, and its
     * generation time gives the short update label.
     */
    @Test fun savedLayerLoadsFromDiskWithItsLabel() = runBlocking {
        File(app.filesDir, "risk-layer-bogota.geojson").writeText(layer(cellAt(0.0) to 0.3))
        File(app.filesDir, "risk-layer-bogota.label").writeText("""{"label":"SIEDCO","generatedAt":"2026-07-14T12:00:00Z","years":"2019–2025"}""")
        assertTrue(BaseRisk.loadCached(app))
        assertEquals("SIEDCO", BaseRisk.remoteSource)
        assertEquals("14 jul", BaseRisk.updatedLabel())
        assertEquals(0.3, BaseRisk.riskAt(lat, lonAt(0.0), 3), 1e-6)
    }

    @Test fun rewardsLevelUpAndRevert() {
        val g = Gamification(app)
        // The first report, with GPS at hour 23, earns 20 XP and the "first" and "night" badges. A
        // second one at noon earns no badge.
        val first = g.onReport(ReportType.ATRACO, hadGps = true, hour = 23)
        assertEquals(20, first.xp)
        assertEquals(listOf("first", "night"), first.newBadges.map { it.id })
        assertTrue(g.onReport(ReportType.ATRACO, true, 12).newBadges.isEmpty())
        repeat(2) { g.onReport(ReportType.CELULAR, true, 12) }
        // Four reports at 20 XP each make 80, which reaches "Vecino".
        assertEquals(80, g.xp)
        assertEquals("Vecino", g.level.name)
        // revert takes back the first report's 20 XP and its "first" badge, and the gps counter
        // drops from 4 to 3.
        g.revert(first, ReportType.ATRACO, hadGps = true)
        assertEquals(60, g.xp)
        assertFalse(g.earned("first"))
        assertEquals(3, g.counter("gps"))
        // Four votes earn nothing new, and the fifth earns "eyes".
        repeat(4) { g.onVote() }
        assertEquals("eyes", g.onVote().newBadges.single().id)
    }

    @Test fun sosReadinessCountsWhatIsMissingAndLeavesOutWhatIsOff() {
        val s = Settings(app)
        s.sosAutoCall = false
        // With auto-call off, the call item is OFF and not counted as missing. While unverified,
        // the "confirmed" item is left out entirely.
        val bare = SosReadiness.check(app, s, verified = false)
        assertEquals(SosReadiness.State.OFF, bare.items.first { it.key == "call" }.state)
        assertTrue(bare.missing.map { it.key }.containsAll(listOf("location", "contacts", "email")))
        assertFalse(bare.items.any { it.key == "confirmed" })

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        s.contacts = listOf(Settings.Contact("Ana", "ana@correo.example"))
        // The status's e-mail differs from the saved contact only in case, and the item still
        // reads OK.
        s.putContactStates(listOf(Api.ContactStatus("ANA@correo.example", "confirmed", false)))
        val report = SosReadiness.check(app, s, verified = true)
        // Location, notifications, a contact and a confirmed contact are all in place, so only
        // battery and full-screen remain missing.
        assertEquals(listOf("battery", "fullscreen"), report.missing.map { it.key }.sorted())
        assertEquals("SOS listo ${report.ready}/${report.total}", report.label)
        assertNotNull(report.items.firstOrNull { it.key == "confirmed" && it.state == SosReadiness.State.OK })
    }
}
