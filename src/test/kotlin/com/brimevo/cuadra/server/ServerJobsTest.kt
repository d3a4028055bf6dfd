/*
 * Drives the app's networked jobs end to end through its own Api, ReportStore, Settings,
 * ContactInvites, Feedback, Socrata and BaseRisk/Areas code, against the server that ServerStandIn
 * starts once for the whole class. The companion starts that server before any test and records
 * the "cuadra.api" system property it leaves set as base. Every test then re-inits Api from the
 * application context. offline points the property at a port with no listener and always puts base
 * back afterwards. One test points it at a hand-run socket to cut a flush short mid-way. Server
 * state carries from one test to the next because the server is never restarted between them.
 */
package com.brimevo.cuadra.server

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brimevo.cuadra.ServerStandIn
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.ApiException
import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.ContactInvites
import com.brimevo.cuadra.data.Feedback
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.ReportType
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.Socrata
import com.brimevo.cuadra.ui.respondCalled
import com.brimevo.cuadra.ui.respondComing
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server jobs through the app's own code, against the stand-in (stubs/server) started on a free port. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each pair is (latitude, longitude), passed as first and second to the calls below.
     */
    private val here = 4.6381 to -74.0840          // Universidad Nacional
    private val museo = 4.6019 to -74.0720         // Museo del Oro, in Santa Fe

    /**
     * Runs before every test, after the companion has set the server address, so Api starts each
     * test from init on the application context.
     */
    @Before fun fresh() = Api.init(app)

    /**
     * authStart returns the code for the address, and the non-null assertion fails the test if
     * there is none. The code goes straight to authVerify, whose result carries the token and
     * reporter id used by markVerified and Api.token below.
     */
    private suspend fun signIn(email: String) = Api.authVerify(email, Api.authStart(email)!!)

    /**
     * Blocks on the suspend sign-in because callers outside runBlocking tests are not coroutines.
     */
    private fun verifiedStore(email: String) = ReportStore(app).also { s -> runBlocking { s.markVerified(signIn(email)) } }

    /** Runs [block] with the app pointed at a port where nothing answers. */
    private fun <T> offline(block: suspend () -> T): T {
        // ServerSocket(0) takes a free port from the OS, and use closes it at once. That leaves an
        // address where nothing listens, so requests there fail instead of reaching the server.
        System.setProperty("cuadra.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // The finally restores base even when block throws, so later calls in the same test reach
        // the server again.
        try { return runBlocking { block() } } finally { System.setProperty("cuadra.api", base) }
    }

    @Test fun riskAndAreasAreDownloadedAndCached() = runBlocking {
        // Both downloads must succeed before any lookup below; riskAt and areaIdAt read the layers
        // they load.
        assertTrue(BaseRisk.loadRemote(app))
        assertTrue(Areas.loadRemote(app))
        // Santa Fe's homicide rate is far above the city's; Usaquén's is below it.
        assertTrue(BaseRisk.riskAt(museo.first, museo.second, 22) >= 0.8)
        assertTrue(BaseRisk.riskAt(4.7030, -74.0300, 22) < 0.25)
        // One layer per hour: the same block is riskier at night than at noon.
        assertTrue(BaseRisk.riskAt(4.7030, -74.0300, 2) > BaseRisk.riskAt(4.7030, -74.0300, 12))
        // Two-level lookup: areaIdAt gives the barrio's id, and the barrio's localityAid is itself
        // an area id that resolves to the locality.
        val barrio = Areas.get(BaseRisk.areaIdAt(4.6070, -74.0720))!!
        assertEquals("Las Nieves" to "Santa Fe", barrio.name to barrio.locality)
        assertEquals("Santa Fe", Areas.get(barrio.localityAid)!!.name)
        assertEquals("2021–2023", Areas.doc!!.years)
        // The download is also written to filesDir under this name.
        assertTrue(File(app.filesDir, "risk-areas-bogota.json").exists())
    }

    @Test fun signInMarksTheStoreVerified() = runBlocking {
        val store = ReportStore(app)
        val code = Api.authStart("ana@correo.co")!!
        assertEquals(6, code.length)
        // The wrong code is made to differ from the real one: it is "000000", unless that is the
        // real code, in which case it is "111111".
        val wrong = runCatching { Api.authVerify("ana@correo.co", if (code == "000000") "111111" else "000000") }
        // The server's refusal reaches the caller as an ApiException carrying the HTTP status.
        assertEquals(400, (wrong.exceptionOrNull() as ApiException).status)
        val v = Api.authVerify("ana@correo.co", code)
        store.markVerified(v)
        assertTrue(store.isVerified)
        assertEquals(v.reporterId, store.reporterId)
        // markVerified persists the token in the "cuadra" shared preferences under "token".
        assertEquals(v.token, app.getSharedPreferences("cuadra", 0).getString("token", null))
    }

    @Test fun reportsAreSubmittedRefreshedVotedAndUndone() = runBlocking {
        val store = verifiedStore("luis@correo.co")
        val now = System.currentTimeMillis()
        // The report's point and the phone's point are the same. The cast fails the test if submit
        // returns anything but Ok.
        val ok = store.submit(ReportType.CELULAR, museo.first, museo.second, museo.first, museo.second, now) as ReportStore.SubmitResult.Ok
        assertTrue(store.refresh(museo.first, museo.second, 1000))
        val mine = store.visible(now).single { it.id == ok.report.id }
        // mine and not pending means the server took it directly rather than it being queued.
        assertTrue(mine.mine && !mine.pending)
        // Two other phones confirm it; the second then changes its mind.
        Api.resetInstall(); store.vote(mine.id, true)
        Api.resetInstall(); store.vote(mine.id, true)
        // The second install votes again, with false. The counts show its denial replaced its
        // earlier corroboration: 1 corroboration from the first phone and 1 denial.
        val voted = store.vote(mine.id, false).getOrThrow()
        assertEquals(1 to 1, voted.corroborations to voted.denials)
        assertTrue(store.undo(mine.id).isSuccess)
        assertTrue(store.refresh(museo.first, museo.second, 1000))
        // The undone report is gone from the refreshed list as well as from the server.
        assertTrue(store.visible(now).none { it.id == mine.id })
        assertTrue(store.vote(mine.id, true).isFailure)   // 404: it is gone
    }

    @Test fun offlineSubmitIsQueuedAndFlushedLater() {
        val store = verifiedStore("eva@correo.co")
        val now = System.currentTimeMillis()
        // Submitting offline still returns Ok, with a note instead of an error, and queues the
        // report under a local id.
        val queued = offline { store.submit(ReportType.OSCURO, here.first, here.second, here.first, here.second, now) }
        assertEquals("Sin señal: se enviará cuando vuelva la conexión.", (queued as ReportStore.SubmitResult.Ok).note)
        // refresh fails while offline, and the queued report stays counted in pendingCount.
        assertFalse(offline { store.refresh(here.first, here.second) })
        assertEquals(1, store.pendingCount)
        // Once online, refresh sends the queue, emptying pendingCount.
        assertTrue(runBlocking { store.refresh(here.first, here.second) })
        assertEquals(0, store.pendingCount)
        val sent = store.visible(now).single { it.type == ReportType.OSCURO }
        // The server assigns its own id, so the sent report's id differs from the queued local id.
        assertTrue(sent.mine && !sent.pending && sent.id != queued.report.id)
    }

    @Test fun aFlushCutShortKeepsQueuedOnlyWhatTheServerDidNotGet() {
        val store = verifiedStore("eva@correo.co")
        val now = System.currentTimeMillis()
        // Three reports are queued offline, without the phone's position (null, null).
        val queued = List(3) { (offline { store.submit(ReportType.OSCURO, here.first, here.second, null, null, now) } as ReportStore.SubmitResult.Ok).report }
        // Canned body for the first accepted POST: server id r-1, expiring one hour (3_600_000 ms)
        // after creation.
        val accepted = """{"report":{"id":"r-1","type":"OSCURO","lat":${here.first},"lon":${here.second},"createdAt":$now,"expiresAt":${now + 3_600_000}}}"""
        // asked opens when the flush's first request connects. undone opens once the test has
        // undone the third report.
        val asked = CountDownLatch(1)
        val undone = CountDownLatch(1)
        ServerSocket(0).use { line ->
            // The first queued report is accepted once the third is undone; then the line is cut.
            thread {
                runCatching {
                    line.accept().use { c ->
                        asked.countDown()
                        val r = c.getInputStream().bufferedReader()
                        // Reads the request headers up to the blank line that ends them.
                        val head = generateSequence { r.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                        // Drains the body by its Content-Length (matched case-insensitively) so
                        // the whole request is consumed before the reply.
                        repeat(head.first { it.startsWith("Content-Length", true) }.substringAfter(":").trim().toInt()) { r.read() }
                        // Holds the reply until the undo is done, so the undo lands while the
                        // first POST is in flight.
                        undone.await()
                        // accepted holds only ASCII characters, so its String length equals the
                        // byte count sent.
                        c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${accepted.length}\r\n" +
                            "Connection: close\r\n\r\n$accepted").toByteArray())
                    }
                    // Every later connection is accepted and closed at once, so the next queued
                    // POST fails. runCatching absorbs the exception thrown when use closes the
                    // socket.
                    while (true) line.accept().close()
                }
            }
            System.setProperty("cuadra.api", "http://127.0.0.1:${line.localPort}")
            try {
                // refresh runs on the IO dispatcher so this thread can undo while the flush waits
                // on the socket.
                val refresh = CoroutineScope(Dispatchers.IO).async { store.refresh(here.first, here.second) }
                asked.await()
                assertTrue(runBlocking { store.undo(queued[2].id) }.isSuccess)
                undone.countDown()
                // The flush reports failure because the second request hit a closed connection.
                assertFalse(runBlocking { refresh.await() })
            } finally { System.setProperty("cuadra.api", base) }
        }
        // After a restart only the second report is still to be sent.
        assertEquals(1, ReportStore(app).pendingCount)
    }

    @Test fun aReportTheServerRejectsIsDroppedFromTheQueue() {
        val store = verifiedStore("eva@correo.co")
        // Reported 15 km away from where the phone is: the server refuses it once it is online.
        offline { store.submit(ReportType.ATRACO, 4.74, -74.085, here.first, here.second, System.currentTimeMillis()) }
        assertEquals(1, store.pendingCount)
        // refresh succeeds and the refused report leaves the queue instead of being retried. It
        // never shows on the map.
        assertTrue(runBlocking { store.refresh(4.74, -74.085) })
        assertEquals(0, store.pendingCount)
        assertTrue(store.visible(System.currentTimeMillis()).isEmpty())
    }

    @Test fun anUnknownTokenIsRefusedAndCleared() = runBlocking {
        val store = ReportStore(app)
        // Marks the store verified with a token the server does not know.
        store.markVerified(Api.Verify("vencido", "r-viejo", 0.5))
        // The server refuses the token, submit returns Rejected, and the store clears both its
        // verified flag and the stored token.
        val r = store.submit(ReportType.ATRACO, here.first, here.second, null, null, System.currentTimeMillis())
        assertTrue(r is ReportStore.SubmitResult.Rejected)
        assertFalse(store.isVerified)
        assertEquals(null, app.getSharedPreferences("cuadra", 0).getString("token", null))
    }

    @Test fun contactsAreInvitedAndConfirmWhenTheySignIn() = runBlocking {
        val settings = Settings(app).apply {
            myName = "Sofía"
            contacts = listOf(Settings.Contact("Ana", "ana.c@correo.co"), Settings.Contact("Luis", "luis.c@correo.co"),
                Settings.Contact("Eva", "eva@correo.c"))
        }
        // The first call writes to each contact and names the one address it could not reach.
        assertEquals("Les escribimos a Ana y Luis. No pudimos escribirle a Eva: revisa el correo.", ContactInvites.askToConfirm(settings))
        // Signing in with a contact's address is what turns that contact's invite to confirmed.
        signIn("ana.c@correo.co")
        // The second call writes only to unconfirmed contacts. It says Luis was already written to
        // today instead of writing again, and repeats the failed address.
        assertEquals("Ya le escribimos hoy a Luis: que revise spam o promociones. No pudimos escribirle a Eva: revisa el correo.",
            ContactInvites.askToConfirm(settings))
        assertEquals(listOf("confirmed", "sent", "error"), settings.contacts.map { settings.stateOf(it) })
        // With only the confirmed contact left, the call reports everyone confirmed.
        assertEquals("Todos tus contactos ya confirmaron.",
            ContactInvites.askToConfirm(settings.apply { contacts = contacts.take(1) }))
    }

    @Test fun feedbackIsSentAndCrashesFlushedWhenOnline() = runBlocking {
        Feedback.sendReport("El mapa no carga", "mapa", "ana@correo.co")
        val original = Thread.getDefaultUncaughtExceptionHandler()
        // The no-op handler, with the finally below, leaves the process-wide handler as it was
        // before this test once the fake crash has been raised.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            Feedback.install(app)
            // Calls the handler Feedback.install set directly with a fake exception instead of
            // throwing, which stores a crash file under filesDir/crashes.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } finally { Thread.setDefaultUncaughtExceptionHandler(original) }
        val crashes = File(app.filesDir, "crashes")
        // An offline flush keeps the crash file so a later flush can retry it.
        offline { Feedback.flush(app) }
        assertEquals(1, crashes.list()!!.size)   // kept for the next try
        Feedback.flush(app)
        assertEquals(0, crashes.list()!!.size)
        // The server lists feedback in arrival order: the report, sent first, then the crash. The
        // crash message is the exception's toString.
        val items = JSONObject(Api.getText("/feedback")).getJSONArray("items")
        assertEquals(listOf("report", "crash"), List(items.length()) { items.getJSONObject(it).getString("kind") })
        assertEquals("java.lang.IllegalStateException: boom", items.getJSONObject(1).getString("message"))
    }

    @Test fun cityTrendComesFromTheStoredMonthlyCounts() = runBlocking {
        val t = Socrata.cityTrend("11001").getOrThrow()
        // 13 months asked, the newest dropped; each total is the sum over the localities in bogota.json.
        assertEquals(12, t.months.size)
        assertEquals("2024-04" to "2025-03", t.months.first().month to t.months.last().month)
        assertEquals(5033 to 4919, t.lastMonthTotal to t.prevMonthTotal)
        // A city code with no stored counts gives an empty month list, not a failure.
        assertTrue(Socrata.cityTrend("05001").getOrThrow().months.isEmpty())
    }

    @Test fun anSosReachesTheContactWhoAnswers() = runBlocking {
        val sos = Api.silentSos(museo.first, museo.second,
            listOf(Settings.Contact("Mamá", "mama@correo.co"), Settings.Contact("Eva", "eva@correo.c")), "boton", "Sofía")
        assertEquals(Triple(1, 2, false), Triple(sos.smsSent, sos.smsTotal, sos.reported))   // unverified sender: not on the map
        // The audio chunk is uploaded against the SOS trip with index 0.
        assertEquals(1, Api.uploadAudio(sos.trip, 0, ByteArray(2000)))
        // Setting Api.token to a contact's token makes the following calls act as that contact.
        Api.token = signIn("mama@correo.co").token
        val alert = Api.alerts().single()
        assertEquals(listOf("Sofía", "Mamá", "SOS", sos.trip.url), listOf(alert.fromName, alert.youAre, alert.status, alert.url))
        Api.respond(alert.tripId, "coming", "")
        assertEquals(listOf("Mamá va en camino"), Api.tripHelpers(alert.tripId))
        // Calling replaces that contact's "coming" line instead of adding a second one.
        respondCalled(alert, Settings(app).apply { myName = "Mamá" })
        assertEquals(listOf("Mamá llamó al 123"), Api.tripHelpers(alert.tripId))
        var told = ""
        // Offline, respondComing reports the failure through its callback instead of throwing.
        offline { respondComing(alert, Settings(app)) { told = it } }
        assertEquals("Sin conexión: no pudimos avisarle que vas en camino.", told)
        // Ending the trip as safe clears the contact's alert and shows status "a_salvo".
        Api.endTrip(sos.trip, "safe", null, null)
        assertTrue(Api.alerts().isEmpty())
        assertEquals("a_salvo", Api.tripView(alert.tripId).status)
    }

    @Test fun aSharedTripIsFollowedUntilItEnds() = runBlocking {
        val start = Api.createTrip("Museo del Oro", museo.first, museo.second, 50, "walk", emptyList(),
            listOf(Settings.Contact("Ana", "ana@correo.co")), "Sofía", true)
        assertEquals(1 to 1, start.smsSent to start.smsTotal)
        // The ping comes from here, away from the way to the museum, so the view reads off-route,
        // with the 45 minutes sent.
        Api.pingTrip(start.trip, here.first, here.second, 0.1f, 45, true)
        val v = Api.tripView(start.trip.id)
        assertEquals(listOf("fuera_de_ruta", "Museo del Oro", 45), listOf(v.status, v.destName, v.remainingMin))
        Api.alertTrip(start.trip, "No respondió al chequeo", here.first, here.second)
        assertEquals("alerta", Api.tripView(start.trip.id).status)
        Api.endTrip(start.trip, "arrived", museo.first, museo.second)
        assertTrue(Api.tripView(start.trip.id).endedAt != null)
        // A ping after the trip has ended is refused with 409.
        val late = runCatching { Api.pingTrip(start.trip, here.first, here.second, 1f, 0, false) }
        assertEquals(409, (late.exceptionOrNull() as ApiException).status)
    }

    @Test fun routesAreScoredOnTheRiskLayerAndPlacesFound() = runBlocking {
        val plan = Api.route(here.first, here.second, museo.first, museo.second, "walk", 22)
        assertEquals(3, plan.routes.size)
        val best = plan.routes.first()
        // Routes come sorted safest first, and the first is labelled as the safest.
        assertTrue(best.label.startsWith("Más segura") && plan.routes.all { it.safety <= best.safety })
        assertTrue(plan.routes.any { it.hotMeters > 0 })   // the way ends in Santa Fe
        assertEquals(listOf(1, 4), listOf(best.steps.first().type, best.steps.last().type))
        // The last step begins at the final coordinate index.
        assertEquals(best.coords.size - 1, best.steps.last().begin)
        assertTrue(Api.route(here.first, here.second, museo.first, museo.second, "bike", 22).routes.first().minutes < best.minutes)
        // The unaccented query "bolivar" matches names written with "Bolívar".
        assertEquals(listOf("Plaza de Bolívar", "Parque Simón Bolívar", "Ciudad Bolívar"),
            Api.places("bolivar", museo.first, museo.second).map { it.name })
    }

    companion object {
        /**
         * Holds the address ServerStandIn.start leaves in "cuadra.api". It is lateinit because
         * that address is only known after start.
         */
        private lateinit var base: String

        @JvmStatic @BeforeClass fun startServer() { ServerStandIn.start(); base = System.getProperty("cuadra.api") }
        @JvmStatic @AfterClass fun stopServer() = ServerStandIn.stop()
    }
}
