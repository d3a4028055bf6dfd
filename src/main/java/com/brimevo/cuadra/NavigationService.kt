/*
 * Runs a foreground service that sends GPS fixes into NavSession and turns each resulting
 * navigation state into spoken guidance, arrival handling, rerouting and an ongoing notification.
 * onStartCommand either handles a notification button and returns early, or, while a session is
 * active, goes foreground and starts GPS and the trip loops. Location callbacks run through
 * listener, then NavSession.update, then onState (with guide and reroute) and updateNotification.
 * Two coroutines in the shared scope send a position ping every 15 s, raise a check-in after a
 * period without movement, and alert contacts once its deadline passes. Both arrive and endTrip
 * stop NavSession first and stop the service only after the end call, and only if no new trip has
 * become active.
 */
package com.brimevo.cuadra

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.HexGrid
import com.brimevo.cuadra.data.NavSession
import com.brimevo.cuadra.data.Navigation
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.nav.Cues
import com.brimevo.cuadra.nav.VoiceGuide

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * El motor de la navegación. Corre como servicio en primer plano: sigue el
 * GPS, da las indicaciones por voz, recalcula la ruta, envía la telemetría
 * del viaje y vigila la inmovilidad.
 */
class NavigationService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Default
     * keeps the loops and reroute off the main thread. onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Non-null once startGps has registered the listener. It also guards against registering twice
     * and tells onDestroy what to unregister.
     */
    private var lm: LocationManager? = null
    private var voice: VoiceGuide? = null
    // Los bucles del viaje (telemetría y chequeo).
    private var loops: Job? = null

    // progreso de guía por paso; el recálculo los escribe desde otro hilo
    @Volatile private var preparedStep = -1 // ya se dijo "en X…"
    /**
     * Both step markers go back to -1 when a reroute installs a new route, so the new route's step
     * indices are announced again.
     */
    @Volatile private var nowStep = -1 // ya se dijo la instrucción de ahora
    /**
     * True from the high-risk warning until no zone lies ahead (hotAheadM is null), so one zone is
     * announced once.
     */
    private var hotWarned = false
    /**
     * Set on the location thread and cleared by the reroute coroutine. While it is true, onState
     * skips guidance and further reroutes.
     */
    @Volatile private var rerouting = false
    /**
     * The opening line is spoken once per service instance, on the first state that reaches guide.
     */
    private var greeted = false

    private val prefs: SharedPreferences by lazy { getSharedPreferences("cuadra_settings", MODE_PRIVATE) }
    /**
     * Read on each say call, so a change in settings takes effect mid-trip. A missing value falls
     * back to "earbuds".
     */
    private val voiceMode: String get() = prefs.getString("voiceMode", "earbuds") ?: "earbuds"
    private val cuesOn: Boolean get() = prefs.getBoolean("navCues", true)

    /**
     * Loaded once per service instance, so places edited during a trip are not seen until the next
     * start.
     */
    private val trustedPlaces: List<Settings.Place> by lazy { Settings(this).places }

    /**
     * One listener serves both the GPS and network providers. A null from NavSession.update means
     * the fix produced no new state, and the fix is ignored.
     */
    private val listener = LocationListener { loc: Location ->
        val st = NavSession.update(loc) ?: return@LocationListener
        onState(st)
        updateNotification(st)
    }

    /**
     * Creates a low-importance channel for the ongoing guidance and a high-importance, vibrating
     * channel for check-ins and alerts. Creating an existing channel again leaves its importance
     * unchanged.
     */
    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(CHANNEL, "Navegación", NotificationManager.IMPORTANCE_LOW)
        ch.description = "Indicaciones paso a paso, también en la pantalla de bloqueo"
        ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(ch)
        val cc = NotificationChannel(CHANNEL_ALERT, "Chequeo de seguridad", NotificationManager.IMPORTANCE_HIGH)
        cc.description = "¿Todo bien? · alertas a contactos"
        cc.enableVibration(true)
        nm.createNotificationChannel(cc)
        // The voice guide lives for the service instance and is shut down in onDestroy.
        voice = VoiceGuide(this)
    }

    /**
     * Notification buttons arrive here as actions and return before any GPS or loop setup. A plain
     * start, or a sticky restart with a null intent, falls through to the session check.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                // START_NOT_STICKY keeps the system from recreating the service after endTrip
                // stops it.
                endTrip("cancelled")
                return START_NOT_STICKY
            }
            ACTION_OK -> {
                // Clearing the pending check-in keeps the deadline loop from sending the alert.
                NavSession.ackCheckIn()
                getSystemService(NotificationManager::class.java).cancel(NOTIF_CHECK)
                return START_STICKY
            }
            ACTION_HELP -> {
                // sendAlert is a suspend function, so it runs in the scope.
                scope.launch { sendAlert("pidió ayuda desde la notificación") }
                return START_STICKY
            }
            ACTION_SOS -> {
                // SOS desde la notificación: alerta por el viaje y dispara el SOS silencioso.
                val s = NavSession.session.value
                // The trip alert needs a trip id, but the silent SOS fires either way. A failed
                // alert call is swallowed.
                if (s?.trip != null) {
                    val loc = NavSession.location.value
                    scope.launch {
                        runCatching { Api.alertTrip(s.trip, "pulsó SOS", loc?.latitude, loc?.longitude) }
                    }
                }
                SilentSos.trigger(this, "notificacion")
                return START_STICKY
            }
        }
        // Without an active session there is nothing to guide, so the service stops instead of
        // going foreground.
        if (!NavSession.active) {
            stopSelf()
            return START_NOT_STICKY
        }
        // On Q and later the location foreground type is passed, as required for location access
        // from a foreground service.
        val notif = buildNotification(NavSession.state.value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        // Both calls return early when already running, so repeated start commands do not
        // duplicate listeners or loops.
        startGps()
        startLoops()
        return START_STICKY
    }

    /**
     * Without fine location permission no listener is registered. The loops still run, but no new
     * states arrive.
     */
    private fun startGps() {
        if (lm != null ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val l = getSystemService(LOCATION_SERVICE) as LocationManager
        lm = l
        // GPS asks for updates every 1 s or 2 m, and network every 3 s or 5 m. runCatching keeps a
        // missing provider from aborting the other.
        runCatching { l.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 2f, listener) }
        runCatching { l.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 5f, listener) }
        // Seeds guidance from the last known GPS fix without waiting for a new one. Only onState
        // runs here, not the notification update.
        runCatching { l.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()?.let { last ->
            NavSession.update(last)?.let { onState(it) }
        }
    }

    private fun startLoops() {
        // Los bucles siguen mientras haya sesión; mientras corren, otro arranque no lanza otros.
        if (loops?.isActive == true) return
        // loops is the parent of the telemetry and deadline children, so isActive stays true while
        // either of them runs.
        loops = scope.launch {
            // telemetría y vigilante de inmovilidad → CHECK_IN local
            launch {
                while (NavSession.active) {
                    // The delay comes first, so the first ping goes out 15 s after start.
                    delay(15_000)
                    val s = NavSession.session.value ?: break
                    val loc = NavSession.location.value
                    val st = NavSession.state.value
                    // A ping needs a trip id, a fix and a state. A failed call is swallowed and
                    // retried on the next tick.
                    if (s.trip != null && loc != null && st != null) {
                        runCatching {
                            Api.pingTrip(
                                s.trip, loc.latitude, loc.longitude,
                                st.progress, st.remainingMin, st.offRoute,
                            )
                        }
                    }
                    val still = System.currentTimeMillis() - NavSession.lastMoveAt
                    // A check-in is raised only when none is pending and no alert has been sent
                    // yet. Example: on foot, 200,000 ms still is over 180,000, and 200000/60000
                    // gives "Llevas 3 minutos".
                    if (NavSession.checkIn.value == null && !NavSession.alerted &&
                        checkInDue(s, still, st?.offRoute == true)
                    ) {
                        val reason = "Llevas ${still / 60_000} minutos sin moverte."
                        NavSession.requestCheckIn(reason)
                        showCheckInNotification(reason)
                        voice?.say(
                            "¿Todo bien? $reason Si no respondes en 30 segundos, " +
                                "avisamos a tus contactos.",
                            voiceMode, priority = true,
                        )
                    }
                }
            }
            // vencimiento del chequeo → alerta a los contactos
            launch {
                // checkIn holds the reason and a deadline in ms. The loop polls each second and,
                // once the deadline passes, clears the check-in and sets alerted before sending.
                // This keeps the telemetry loop from raising another check-in.
                while (NavSession.active) {
                    delay(1000)
                    val c = NavSession.checkIn.value
                    if (c != null && System.currentTimeMillis() >= c.second) {
                        NavSession.ackCheckIn()
                        NavSession.alerted = true
                        sendAlert(c.first)
                    }
                }
            }
        }
    }

    // Umbral de inmovilidad por modo: a pie 3 min, en bici 5; en otro modo
    // 8 min si va fuera de ruta o 20 min en cualquier caso.
    private fun checkInDue(s: NavSession.Session, stillMs: Long, offRoute: Boolean): Boolean =
        when (s.mode) {
            "walk" -> stillMs > 180_000
            "bike" -> stillMs > 300_000
            else -> (offRoute && stillMs > 480_000) || stillMs > 1_200_000
        }

    /** Estado nuevo → guía, llegada, desvío. */
    private fun onState(st: Navigation.State) {
        // Without both a session and a fix, the state is dropped.
        val s = NavSession.session.value ?: return
        val loc = NavSession.location.value ?: return
        if (st.arrived) {
            arrive(s, loc.latitude, loc.longitude)
            return
        }
        // Counts as arrival when the fix is within 60 m of a saved place that is itself within 250
        // m of the destination.
        val trusted = trustedPlaces.firstOrNull { p ->
            HexGrid.distanceM(loc.latitude, loc.longitude, p.lat, p.lon) <= 60 &&
                HexGrid.distanceM(s.destLat, s.destLon, p.lat, p.lon) <= 250
        }
        if (trusted != null) {
            arrive(s, loc.latitude, loc.longitude)
            return
        }
        // While a reroute is pending, the old route's steps are not spoken and no second reroute
        // starts.
        if (rerouting) return
        guide(s, st)

        // Desvío: off-route sostenido → recalcular desde donde estás ahora.
        val ra = NavSession.rerouteAnchor
        // Off-route fixes within 40 m of where the last reroute began are treated as on route, so
        // lingering at that spot does not trigger another reroute.
        val nearReroute = ra != null &&
            HexGrid.distanceM(ra.latitude, ra.longitude, loc.latitude, loc.longitude) < 40
        val now = System.currentTimeMillis()
        // The first off-route fix records the time, and a later off-route fix more than 6 s after
        // it reroutes. Example: off route at t=0, with fixes each second, the reroute fires at the
        // fix at 7 s. Any on-route fix resets the timer.
        if (st.offRoute && !nearReroute) {
            if (NavSession.offRouteSince == 0L) NavSession.offRouteSince = now
            else if (now - NavSession.offRouteSince > 6_000) reroute(s, loc.latitude, loc.longitude)
        } else {
            NavSession.offRouteSince = 0L
        }
    }

    // Umbrales en metros por modo: anticipo, instrucción de ahora y redondeo de distancias.
    private data class Cal(val headsUpM: Int, val turnM: Int, val roundM: Int)

    /**
     * A stepIdx outside the route's steps silences all guidance for that state, including the
     * greeting.
     */
    private fun guide(s: NavSession.Session, st: Navigation.State) {
        val step = s.geom.route.steps.getOrNull(st.stepIdx) ?: return
        /**
         * Example on foot: at 130 m nothing is said, at 100 m the heads-up plays, and at 25 m or
         * less the instruction plays.
         */
        val cal = when (s.mode) {
            "walk" -> Cal(120, 25, 10)
            "bike" -> Cal(200, 40, 25)
            else -> Cal(400, 70, 50)
        }
        // Al arrancar dice hacia dónde seguir.
        if (!greeted) {
            greeted = true
            // If the next step is farther than the heads-up distance, it says to go straight for
            // the rounded distance. Otherwise it reads the step's verbal text.
            voice?.say("Empezamos. " + if (st.distToStepM > cal.headsUpM) {
                "Sigue derecho ${spokenDist(st.distToStepM, cal.roundM)}."
            } else step.verbal, voiceMode)
        }

        // Los tipos de paso 4..6 no llevan anticipo ni instrucción de ahora.
        val isArrival = step.type in 4..6
        /**
         * The heads-up window is the range turnM < d ≤ headsUpM, for example 26–120 m on foot. It
         * is said once per step.
         */
        if (!isArrival && st.stepIdx != preparedStep && st.distToStepM > cal.turnM && st.distToStepM <= cal.headsUpM) {
            // spokenDist rounds to the nearest unit of the mode and never goes below it. Example
            // on foot, 117 m: (117+5)/10*10 = 120, so "En 120 metros". From 1000 m it says
            // kilometres with a comma decimal (es-CO), for example "1,2 kilómetros".
            preparedStep = st.stepIdx
            // Sigue a "En X, ": la inicial va en minúscula.
            voice?.say("En ${spokenDist(st.distToStepM, cal.roundM)}, " +
                step.verbal.replaceFirstChar { it.lowercase() }, voiceMode)
        }
        /**
         * nowStep fires once when the step comes within turnM. Setting preparedStep as well keeps
         * a later heads-up for the same step from playing after the turn.
         */
        if (!isArrival && st.stepIdx != nowStep && st.distToStepM <= cal.turnM) {
            nowStep = st.stepIdx
            preparedStep = st.stepIdx
            // The sound cue plays before the spoken instruction.
            if (cuesOn) Cues.forManeuver(step.type)?.let { Cues.play(this, it) }
            voice?.say(step.instruction, voiceMode)
        }

        // Zona de riesgo alto delante: se avisa una vez y se suelta cuando ya no hay zona delante.
        if (st.hotAheadM != null && st.hotAheadM <= 220) {
            if (!hotWarned) {
                hotWarned = true
                if (cuesOn) Cues.play(this, Cues.Cue.HOT)
                voice?.say("En ${spokenDist(st.hotAheadM, cal.roundM)}, zona de riesgo alto. " +
                    "Guarda el celular.", voiceMode)
            }
        } else if (st.hotAheadM == null) {
            hotWarned = false
        }
    }

    // Distancia hablada: kilómetros con un decimal desde 1000 m; si no, metros
    // redondeados a la unidad del modo.
    private fun spokenDist(m: Int, roundM: Int): String =
        if (m >= 1000) "${"%.1f".format(Locale("es", "CO"), m / 1000.0)} kilómetros"
        else "${((m + roundM / 2) / roundM * roundM).coerceAtLeast(roundM)} metros"

    /**
     * The flags and anchor are set on the calling thread before the coroutine starts, so fixes
     * arriving meanwhile already see rerouting.
     */
    private fun reroute(s: NavSession.Session, origLat: Double, origLon: Double) {
        rerouting = true
        NavSession.setRerouting(true)
        NavSession.rerouteAnchor = NavSession.location.value
        if (cuesOn) Cues.play(this, Cues.Cue.OFF_ROUTE)
        voice?.say("Te saliste de la ruta. Buscando la más segura desde aquí.", voiceMode, priority = true)
        scope.launch {
            // El recálculo dura al menos 1.4 s.
            val t0 = System.currentTimeMillis()
            val res = runCatching {
                // Passes the current hour of day together with the origin, destination and mode.
                Api.route(origLat, origLon, s.destLat, s.destLon, s.mode, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
            }.getOrNull()
            // Only the first returned route is used. On failure or an empty list the current route
            // stays, but the flags are still cleared.
            val best = res?.routes?.firstOrNull()
            // Example: a call that takes 500 ms waits 900 ms more, and a call of 2 s waits
            // nothing.
            val wait = 1400 - (System.currentTimeMillis() - t0)
            if (wait > 0) delay(wait)
            if (best != null) {
                NavSession.replaceRoute(best)
                // These are written from the coroutine's thread, which is why the step markers are
                // volatile.
                preparedStep = -1
                nowStep = -1
            }
            NavSession.setRerouting(false)
            NavSession.offRouteSince = 0L
            // Cleared last, so onState resumes only after the new route and reset markers are in
            // place.
            rerouting = false
        }
    }

    /**
     * With no session nothing is sent. ok is false when there is no trip or the call fails, and
     * the notification then tells the user to use SOS.
     */
    private suspend fun sendAlert(reason: String) {
        val s = NavSession.session.value ?: return
        val loc = NavSession.location.value
        val ok = s.trip != null && runCatching {
            Api.alertTrip(s.trip, reason, loc?.latitude, loc?.longitude)
        }.isSuccess
        // Marking alerted stops the telemetry loop from raising further check-ins in this session.
        NavSession.alerted = true
        NavSession.emit(NavSession.Event.Alerted(ok))
        getSystemService(NotificationManager::class.java).cancel(NOTIF_CHECK)
        notifyAlert(if (ok) "Avisamos a tus contactos con tu ubicación." else "Sin conexión: abre la app y usa SOS.")
    }

    private fun arrive(s: NavSession.Session, lat: Double, lon: Double) {
        // The trip is read before NavSession.stop, and this reference is used for the end call.
        val trip = s.trip
        if (cuesOn) Cues.play(this, Cues.Cue.ARRIVED)
        voice?.say("Llegaste a ${s.destName}.", voiceMode)
        // Llegada primero, cierre del viaje después: la UI cambia de
        // inmediato sin esperar a la red.
        NavSession.endedAs = "arrived"
        // Arrived is emitted and the session stopped before any network call, so the end call
        // cannot delay either.
        NavSession.emit(NavSession.Event.Arrived(s.destName, lat, lon))
        NavSession.stop()
        scope.launch {
            if (trip != null) runCatching { Api.endTrip(trip, "arrived", lat, lon) }
            // This keeps the service, and the voice guide that onDestroy shuts down, running 2.5 s
            // after the end call. A trip started meanwhile keeps it running.
            delay(2500)
            // Stops only if no trip has started during the delay.
            if (!NavSession.active) stopSelf()
        }
    }

    /**
     * Unlike arrive, there is no voice line or delay. The fix for the end call is read inside the
     * coroutine.
     */
    private fun endTrip(status: String) {
        val s = NavSession.session.value
        NavSession.endedAs = status
        NavSession.stop()
        scope.launch {
            if (s?.trip != null) runCatching {
                val loc = NavSession.location.value
                Api.endTrip(s.trip, status, loc?.latitude, loc?.longitude)
            }
            // A trip started while the end call was pending keeps the service running.
            if (!NavSession.active) stopSelf()
        }
    }

    // ---- notificaciones ----

    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Each button uses its own request code (1 stop, 2 OK, 3 help, 4 SOS) and targets this
     * service, so the tap lands in onStartCommand.
     */
    private fun action(action: String, code: Int): PendingIntent = PendingIntent.getService(
        this, code,
        Intent(this, NavigationService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Example: at 17:50 with 25 minutes left, this returns "18:15".
     */
    private fun clock(minFromNow: Int): String {
        val cal = Calendar.getInstance().apply { add(Calendar.MINUTE, minFromNow) }
        return "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    }

    /**
     * A reroute title takes precedence over the step. The distance lead is added only beyond 15 m,
     * and progress in 0..1 maps to 0..1000 (0.375 gives 375).
     */
    private fun buildNotification(st: Navigation.State?): Notification {
        val s = NavSession.session.value
        val rr = NavSession.rerouting.value
        val title = if (rr) "Recalculando ruta…"
        else if (st != null) {
            val lead = if (st.distToStepM > 15) "En ${Navigation.fmtDist(st.distToStepM)}: " else ""
            "${Navigation.glyph(st.type)} $lead${st.instruction.trimEnd('.')}"
        } else "Navegando"
        val text = if (st != null) {
            "Llegas ${clock(st.remainingMin)} · ${Navigation.fmtDist(st.remainingM)}" +
                (if (s?.trip != null) " · te acompañan en vivo" else "")
        } else "Cuadra Segura te acompaña"

        // setOnlyAlertOnce keeps the per-fix reposts from sounding or vibrating again.
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, "Parar", action(ACTION_STOP, 1))
            .addAction(0, "SOS", action(ACTION_SOS, 4))
            .setProgress(1000, ((st?.progress ?: 0f) * 1000).toInt(), false)
            .build()
    }

    private fun updateNotification(st: Navigation.State) {
        // Reposting under NOTIF_ID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(st))
    }

    /**
     * The notification auto-dismisses after 31 s. Its buttons return here as ACTION_OK and
     * ACTION_HELP.
     */
    private fun showCheckInNotification(reason: String) {
        val n = NotificationCompat.Builder(this, CHANNEL_ALERT)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle("¿Todo bien?")
            .setContentText("$reason Si no respondes en 30 s avisamos a tus contactos.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$reason Si no respondes en 30 s avisamos a tus contactos con tu ubicación."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openApp())
            .setTimeoutAfter(31_000)
            .addAction(0, "Estoy bien", action(ACTION_OK, 2))
            .addAction(0, "Necesito ayuda", action(ACTION_HELP, 3))
            .build()
        getSystemService(NotificationManager::class.java).notify(NOTIF_CHECK, n)
    }

    private fun notifyAlert(text: String) {
        // Id 43 differs from the guidance (41) and check-in (42) ids, so the alert is not replaced
        // or cancelled with them.
        getSystemService(NotificationManager::class.java).notify(
            43,
            NotificationCompat.Builder(this, CHANNEL_ALERT)
                .setSmallIcon(R.drawable.ic_stat_shield)
                .setContentTitle("Cuadra Segura")
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openApp())
                .build(),
        )
    }

    override fun onDestroy() {
        // Cancelling the scope also drops any pending reroute or delayed stop coroutine.
        runCatching { lm?.removeUpdates(listener) }
        voice?.shutdown()
        voice = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL = "nav"
        const val CHANNEL_ALERT = "nav_alert"
        const val NOTIF_ID = 41
        const val NOTIF_CHECK = 42
        const val ACTION_STOP = "com.brimevo.cuadra.STOP"
        const val ACTION_OK = "com.brimevo.cuadra.OK"
        const val ACTION_HELP = "com.brimevo.cuadra.HELP"
        const val ACTION_SOS = "com.brimevo.cuadra.NAV_SOS"

        /**
         * Unless NavSession is already active, onStartCommand stops the service right away.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, NavigationService::class.java))
        }
        fun stop(ctx: Context) {
            // Stops the service without endTrip, so no end call is made and endedAs is not set
            // here.
            ctx.stopService(Intent(ctx, NavigationService::class.java))
        }
    }
}
