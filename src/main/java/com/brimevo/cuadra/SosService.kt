package com.brimevo.cuadra

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.SosSession
import com.brimevo.cuadra.data.Words

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Un solo servicio, dos modos:
 *
 *  - SOS_TRIGGER (modo vivo): corazón + correo + rastreo (SosCore) y, si está
 *    activado, audio como evidencia.
 *
 *  - SOS_TRIGGER con dry=true (modo simulacro): un recorrido por el mismo
 *    camino sin avisar a nadie. Cada etapa queda marcada OK/aviso/fallo y la
 *    notificación lo muestra.
 */
class SosService : Service() {
    /**
     * SupervisorJob keeps one failing child, such as the audio loop, from cancelling the rest. The
     * scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var lm: LocationManager? = null
    // El recorrido del simulacro en curso, para poder cancelarlo.
    private var drillJob: Job? = null
    /**
     * Each new fix replaces SosSession.location, which the tracking loop and finish then read.
     */
    private val listener = LocationListener { SosSession.location = it }
    private val CH = "sos"
    private val NID = 51

    override fun onCreate() {
        super.onCreate()
        // The install id and the sign-in token, also when the SOS starts before the app was opened.
        Api.init(this)
        val m = getSystemService(NotificationManager::class.java)
        m.createNotificationChannel(NotificationChannel(CH, "SOS", NotificationManager.IMPORTANCE_HIGH)
            .apply { description = "SOS activo y simulacros" })
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent. A null or unknown action only stops it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.brimevo.cuadra.SOS_TRIGGER" -> {
                val dry = intent.getBooleanExtra("dry", false)
                val source = intent.getStringExtra("source") ?: "manual"
                Log.i("SilentSos", "SosService started source=$source drill=$dry")
                if (dry) {
                    // The session is marked as a drill first, so the notification is the drill's.
                    SosSession.start(source, drill = true)
                    foreground("Simulacro de SOS", "Nadie recibe una alerta real")
                    // The job is kept so a real SOS, a resume, finish or a new drill can cancel the drill.
                    drillJob?.cancel()
                    drillJob = scope.launch {
                        drill(intent.getBooleanExtra("email", false))
                    }
                    return START_NOT_STICKY
                }
                // Un SOS real tapa el simulacro que hubiera corriendo.
                drillJob?.cancel(); drillJob = null
                // This clears a black screen left by a drill. A failure here must not block the
                // real alert.
                runCatching { com.brimevo.cuadra.FakeOff.hide(this) }
                SosSession.start(source, drill = false)
                foreground("SOS activo", "Avisando…")
                scope.launch {
                    SosCore.fire(this@SosService, source)
                    // If the session ended while firing, for example through "Estoy a salvo", the
                    // service stops without tracking or notification updates.
                    if (!SosSession.active) { stopSelf(); return@launch }
                    update("SOS activo", SosSession.summary())
                    afterCore()
                }
            }
            "com.brimevo.cuadra.SOS_STREAM" -> {
                // Reanuda el rastreo de un SOS ya disparado.
                drillJob?.cancel(); drillJob = null
                // Resuming with an empty summary still shows a non-empty text.
                foreground("SOS activo", SosSession.summary().ifEmpty { "Contactos avisados" })
                scope.launch { afterCore() }
            }
            "com.brimevo.cuadra.SOS_SAFE" -> finish("safe")
            "com.brimevo.cuadra.SOS_END" -> finish("cancelled")
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * El recorrido del simulacro. Cada etapa escribe su estado en SosSession y la
     * notificación lo muestra.
     */
    private suspend fun drill(emailContacts: Boolean) {
        val s = Settings(this)

        // Aviso táctil primero.
        if (s.sosVibrate) SosCore.buzz(this)

        // La ventana de cancelación: 5 s para cancelar.
        if (s.sosCancelWindow) {
            // The wait lasts 5 s. It is checked every 250 ms, so a cancel is noticed at most about
            // a quarter second late.
            SosSession.cancelUntil = System.currentTimeMillis() + 5_000L
            // The loop ends when the deadline passes, when the drill stops running, or when the
            // user cancels.
            while (System.currentTimeMillis() < (SosSession.cancelUntil ?: 0L) && SosSession.drillRunning) {
                if (SosSession.cancelled) {
                    SosSession.cancelUntil = null
                    drillSet("cancel", SosSession.Mark.OK, "Cancelaste a tiempo: así se cancela de verdad")
                    break
                }
                delay(250)
            }
            if (!SosSession.cancelled) {
                SosSession.cancelUntil = null
                drillSet("cancel", SosSession.Mark.OK, "Pasaron los 5 s: en un SOS real, aquí avisamos")
            }
            // The flag is reset so the stages that follow, and the next run, do not see a stale
            // cancel.
            SosSession.cancelled = false
        }

        val canCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        if (!s.sosAutoCall)
            drillSet("call", SosSession.Mark.WARN, "No llamaríamos al 123: está apagado en Ajustes")
        else if (canCall)
            drillSet("call", SosSession.Mark.OK, "Aquí llamaríamos al 123")
        else
            drillSet("call", SosSession.Mark.WARN, "Sin permiso de llamada: abriríamos el marcador con el 123")

        val contacts = s.contacts
        val names = Words.contactNames(contacts)
        when {
            contacts.isEmpty() -> drillSet("contacts", SosSession.Mark.FAIL, "No tienes contactos de emergencia")
            emailContacts -> {
                drillSet("contacts", SosSession.Mark.WAIT, "Enviando el correo de simulacro a $names…")
                val result = runCatching { Api.inviteContacts(contacts, s.myName, "simulacro") }
                if (result.isSuccess) {
                    // Cuenta los contactos a los que sí salió.
                    val sent = result.getOrThrow().count { it.status != "error" }
                    drillSet("contacts",
                        if (sent == contacts.size) SosSession.Mark.OK else SosSession.Mark.WARN,
                        if (sent == contacts.size) "Correo de simulacro enviado a $names"
                        else "Correo de simulacro: $sent de ${contacts.size} contactos")
                }
                // Any exception from the call, not only a lost connection, lands here as FAIL.
                result.onFailure {
                    drillSet("contacts", SosSession.Mark.FAIL, "Sin conexión: el correo de simulacro no salió")
                }
            }
            else -> drillSet("contacts", SosSession.Mark.OK,
                "Avisaríamos a $names (esta vez no ${if (contacts.size == 1) "le" else "les"} escribimos)")
        }

        // La ubicación: la mejor que haya.
        drillSet("location", SosSession.Mark.WAIT, "Buscando tu ubicación…")
        val fix = SosCore.bestLocation(this)
        val locPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        drillSet("location",
            if (fix != null) SosSession.Mark.OK else SosSession.Mark.FAIL,
            when {
                // Accuracy is in meters and truncated, so 12.7 shows as "±12 m".
                fix != null -> "Ubicación lista (±${fix.accuracy.toInt()} m)"
                locPerm -> "Sin GPS ahora mismo"
                else -> "Sin permiso de ubicación"
            })

        // El audio: solo se prueba el permiso, no se graba.
        if (s.sosRecordAudio) {
            val mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            drillSet("audio",
                if (mic) SosSession.Mark.OK else SosSession.Mark.WARN,
                if (mic) "Grabaríamos audio como evidencia"
                else "Falta el permiso de micrófono para grabar")
        }

        drillSet("report", SosSession.Mark.OK, "No publicamos nada en el mapa: es un simulacro")

        // La pantalla negra: se muestra y se espera a que la quiten.
        if (!s.sosFakeOff) {
            update("Simulacro terminado", SosSession.summary())
            // Detaching leaves the results notification on screen after the service stops.
            stopForegroundCompat(); stopSelf(); return
        }
        if (!com.brimevo.cuadra.FakeOff.canShow(this) || !SosSession.drillRunning) {
            drillSet("screen", SosSession.Mark.WARN, "Pantalla negra: falta permitir \"mostrar sobre otras apps\"")
            update("Simulacro terminado", SosSession.summary())
            stopForegroundCompat(); stopSelf(); return
        }
        drillSet("screen", SosSession.Mark.OK, "Pantalla negra: toca 5 veces para volver")
        // Pausa antes de tapar la pantalla.
        delay(1200)
        // FakeOff.show runs on the main thread because it touches the UI.
        withContext(Dispatchers.Main) { com.brimevo.cuadra.FakeOff.show(this@SosService) }
        // Se espera a que la quiten, hasta 12 s o hasta que se cancele el simulacro.
        var waited = 0
        // This waits at most 12000 ms in 250 ms steps, which is 48 polls.
        while (com.brimevo.cuadra.FakeOff.showing && waited < 12_000 && SosSession.drillRunning) {
            delay(250); waited += 250
        }
        withContext(Dispatchers.Main) {
            // The screen is hidden only if no real SOS is active. A real SOS started meanwhile
            // keeps the black screen.
            if (!SosSession.active) com.brimevo.cuadra.FakeOff.hide(this@SosService)
        }
        // Under 12000 means it was removed or the drill ended early. Reaching 12000 means it
        // stayed up the whole time.
        drillSet("screen", SosSession.Mark.OK,
            if (waited < 12_000) "Pantalla negra: la quitaste bien"
            else "Pantalla negra: se quita con 5 toques o volumen abajo 3 s")

        update("Simulacro terminado", SosSession.summary())
        stopForegroundCompat(); stopSelf()
    }

    /**
     * After the drill is cancelled or replaced by a real SOS, its late stage writes are dropped
     * instead of overwriting the session.
     */
    private fun drillSet(id: String, mark: SosSession.Mark, detail: String) {
        if (SosSession.drillRunning) SosSession.set(id, mark, detail)
    }

    /** Después del disparo base: lo opcional, el audio y el bucle de rastreo. */
    private suspend fun afterCore() {
        val s = Settings(this)
        if (s.sosFakeOff) {
            // Si falta el permiso de superposición, se marca en la sesión.
            if (!com.brimevo.cuadra.FakeOff.canShow(this)) {
                SosSession.set("screen", SosSession.Mark.WARN,
                    "Pantalla negra: falta permiso \"mostrar sobre otras apps\"")
            } else {
                withContext(Dispatchers.Main) { com.brimevo.cuadra.FakeOff.show(this@SosService) }
                SosSession.set("screen", SosSession.Mark.OK,
                    "Pantalla en negro (5 toques o volumen abajo 3 s para ver)")
            }
        }
        // Audio runs as its own child so streamLoop proceeds concurrently.
        if (s.sosRecordAudio) scope.launch { SosAudio.loop(this@SosService) }
        streamLoop()
    }

    /**
     * El bucle vivo: reintenta el aviso pendiente, empuja la ubicación al viaje y
     * refresca en la notificación quién viene a ayudar.
     */
    private suspend fun streamLoop() {
        startStreaming()
        var prev = SosSession.summary()
        while (SosSession.active) {
            // This polls every 10 s while a contact alert is still pending, otherwise every 15 s.
            delay(if (SosCore.notifyPending) 10_000 else 15_000)
            if (!SosSession.active) break
            // The alert is retried only while no trip exists. On success the location item is
            // added.
            if (SosCore.notifyPending && SosSession.trip == null) {
                if (SosCore.notifyContacts(this, SosSession.state.value.source, SosSession.location) != null)
                    SosCore.locationItem(this, SosSession.location, true)
            }
            // Empuja el punto nuevo y trae de vuelta quién ayuda.
            val t = SosSession.trip
            val l = SosSession.location
            if (t != null && l != null) {
                // A failed ping is ignored. The next pass sends the newest location.
                runCatching { Api.pingTrip(t, l.latitude, l.longitude, 0f, 0, false) }
                if (SosSession.mark("location") != SosSession.Mark.OK) SosCore.locationItem(this, l, true)
            }
            t?.let { runCatching { Api.tripHelpers(it.id) }.getOrNull()?.let { hs ->
                if (hs != SosSession.state.value.helpers) SosSession.helpers = hs
            } }
            // For helpers ["A", "B"] and summary "S" this gives "A · B · S". With no helpers it is
            // just "S".
            val sub = SosSession.state.value.helpers.joinToString(" · ").let { if (it.isEmpty()) "" else "$it · " } +
                SosSession.summary()
            // The notification is re-posted only when the text changes.
            if (sub != prev) { update("SOS activo", sub); prev = sub }
        }
        stopSelf()
    }

    private fun finish(status: String) {
        // The trip is read before the session is cancelled and stopped, so the end call can still
        // use it.
        val trip = SosSession.trip
        // Matar el recorrido y apagar la pantalla corre antes que la red.
        drillJob?.cancel(); drillJob = null
        SosSession.cancel()
        runCatching { com.brimevo.cuadra.FakeOff.hide(this) }
        SosSession.stop()
        // A failure in endTrip is ignored. stopSelf always runs afterwards.
        scope.launch { if (trip != null) runCatching { Api.endTrip(trip, status, SosSession.location?.latitude, SosSession.location?.longitude) }
            stopSelf() }
    }

    private fun startStreaming() {
        // This runs once per service instance and does nothing without fine location permission.
        if (lm != null || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // GPS updates every 2 s or 3 m, network every 5 s or 5 m. Each request is wrapped on its
        // own so a missing provider does not stop the other. Callbacks run on the main looper.
        runCatching { lm!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 3f, listener, mainLooper) }
        runCatching { lm!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 5f, listener, mainLooper) }
    }

    /**
     * startForeground con tipo: ubicación y, si aplica, micrófono.
     */
    private fun foreground(title: String, text: String) {
        val n = notification(title, text)
        val s = Settings(this)
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        // The microphone type is added only on API 30+, with the setting on and the permission
        // granted.
        if (s.sosRecordAudio &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        // The fallback chain goes from the requested types, to location only, to untyped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NID, n, types)
            else
                startForeground(NID, n)
        } catch (e: Exception) {
            // Si el tipo pedido falla, se reintenta solo con ubicación.
            Log.w("SilentSos", "typed FGS refused: ${e.message}")
            try { startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) }
            catch (e2: Exception) { startForeground(NID, n) }
        }
    }

    // Sale de primer plano dejando la notificación visible.
    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_DETACH)
    }

    /**
     * Request codes 11 and 12 keep the two action PendingIntents distinct.
     */
    private fun pi(action: String, code: Int): PendingIntent = PendingIntent.getService(
        this, code, Intent(this, SosService::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun notification(title: String, text: String): Notification {
        val drill = SosSession.state.value.drill
        val b = NotificationCompat.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (drill) NotificationCompat.CATEGORY_STATUS else NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE))
        // Un simulacro no queda fijo: se quita al tocarlo.
        if (drill) return b.setOngoing(false).setAutoCancel(true).build()
        // A real SOS stays pinned and offers the safe and end actions.
        return b.setOngoing(true)
            .addAction(0, "Estoy a salvo", pi("com.brimevo.cuadra.SOS_SAFE", 11))
            .addAction(0, "Terminar", pi("com.brimevo.cuadra.SOS_END", 12))
            .build()
    }

    private fun update(title: String, text: String) {
        // Reusing NID replaces the foreground notification in place.
        getSystemService(NotificationManager::class.java).notify(NID, notification(title, text))
    }

    override fun onDestroy() {
        runCatching { lm?.removeUpdates(listener) }
        scope.cancel(); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
