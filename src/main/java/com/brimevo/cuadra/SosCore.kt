/*
 * Runs a silent SOS sequence under a partial wake lock: an optional buzz, an optional five-second
 * cancel window, a call or dialer to 123, a server request that opens a live trip and notifies
 * contacts, then a fresh location fix posted to that trip. Each step writes a keyed checklist mark
 * ("call", "contacts", "location", "report") into SosSession, which the rest of the app can read
 * while the run is in progress. The cancel window depends on SosSession.cancelUntil and
 * SosSession.cancelled, so other code ends the window by setting cancelled or clearing the
 * deadline. notifyPending records whether a server notification still needs a retry. Every
 * location helper returns null when fine-location permission is missing.
 */
package com.brimevo.cuadra

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.ApiException
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.SosSession
import com.brimevo.cuadra.data.SosSession.Mark
import com.brimevo.cuadra.data.Words

import kotlin.coroutines.resume

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The silent SOS chain. Each step reports its state to [SosSession] and the
 * whole run returns an [Outcome].
 */
object SosCore {
    const val TAG = "SilentSos"

    /** True while the last contact notification still needs a retry. */
    @Volatile var notifyPending = false
        private set

    /**
     * A run cancelled inside the window returns a null trip, zero counts, false flags and no
     * location.
     */
    data class Outcome(
        val trip: Api.Trip?,
        val smsSent: Int,
        val smsTotal: Int,
        val reported: Boolean,
        val callPlaced: Boolean,
        val location: Location?,
    )

    /**
     * Runs the whole chain (buzz → optional cancel window → 123 → GPS →
     * contact notification) and returns what happened. A failed notification
     * is left pending for a retry.
     */
    suspend fun fire(ctx: Context, source: String): Outcome {
        val s = Settings(ctx)
        val pm = ctx.getSystemService(PowerManager::class.java)
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cuadra:sos")
        /**
         * The 90-second timeout releases the lock even if the finally block is never reached; it
         * covers the 5 s window, the 8 s GPS wait and the network calls.
         */
        wl.acquire(90_000L)
        try {
            if (s.sosVibrate) buzz(ctx)
            if (s.sosCancelWindow) {
                // The deadline is re-read on every pass, and the elvis fallback to 0 means that
                // clearing it from elsewhere ends the window at once and lets the chain continue.
                SosSession.cancelUntil = System.currentTimeMillis() + 5_000L
                var ticks = 0
                while (System.currentTimeMillis() < (SosSession.cancelUntil ?: 0L)) {
                    // Cancellation is only honoured inside the window; once the loop exits,
                    // setting cancelled no longer stops the chain.
                    if (SosSession.cancelled) {
                        SosSession.stop()
                        Log.i(TAG, "cancelled in window")
                        return Outcome(null, 0, 0, false, false, null)
                    }
                    // With 250 ms ticks, ticks % 4 == 0 fires on ticks 0, 4, 8, and so on, giving
                    // a 60 ms pulse immediately and then once per second.
                    if (ticks++ % 4 == 0 && s.sosVibrate) buzz(ctx, 60)
                    delay(250)
                }
                SosSession.cancelUntil = null
            }

            // The call is started before any location or network work, so reaching 123 is not held
            // up by GPS or the server.
            val called = call123(ctx, s)
            // The last known fix is used for the notification so the request does not wait for
            // GPS; it may be stale or null.
            val cached = lastKnown(ctx)
            SosSession.location = cached
            SosSession.set("location", Mark.WAIT, "Buscando tu ubicación…")

            val result = notifyContacts(ctx, source, cached)

            // Best-effort fresh fix; when it differs from the cached one, post it
            // to the live trip.
            val fresh = bestLocation(ctx) ?: cached
            SosSession.location = fresh
            if (result != null && fresh != null && fresh !== cached) {
                // A failed ping is swallowed, so it never changes the outcome or the checklist.
                runCatching { Api.pingTrip(result.trip, fresh.latitude, fresh.longitude, 0f, 0, false) }
            }
            // sent reflects whether the server accepted the SOS, not whether the fresh fix was
            // posted.
            locationItem(ctx, fresh, sent = result != null)

            // Only the first 8 characters of the trip id are logged.
            Log.i(TAG, "core done source=$source trip=${result?.trip?.id?.take(8)} " +
                    "sms=${result?.smsSent}/${result?.smsTotal} called=$called")
            return Outcome(
                result?.trip, result?.smsSent ?: 0, result?.smsTotal ?: 0,
                result?.reported ?: false, called, fresh,
            )
        } finally {
            // isHeld is checked because the timed lock may already have expired on its own.
            runCatching { if (wl.isHeld) wl.release() }
        }
    }

    /**
     * Direct call through the platform when CALL_PHONE is granted;
     * ACTION_DIAL fallback otherwise. The checklist reports whichever
     * actually happened.
     */
    fun call123(ctx: Context, settings: Settings = Settings(ctx)): Boolean {
        // Returns without touching SosSession.callPlaced, so an earlier value of that field is
        // left as it was.
        if (!settings.sosAutoCall) {
            // Auto-call turned off: neither call nor dialer.
            SosSession.set("call", Mark.WARN, "Llamada al 123 apagada en Ajustes")
            return false
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED) {
            val ok = runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_CALL, Uri.parse("tel:123"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { Log.e(TAG, "call failed", it) }.isSuccess
            // If the direct call throws, execution falls through to the dialer below instead of
            // returning.
            if (ok) {
                SosSession.callPlaced = true
                SosSession.set("call", Mark.OK, "Llamando al 123")
                return true
            }
        }
        // Reached when CALL_PHONE is not granted or the direct call failed.
        val ok = runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:123"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure { Log.e(TAG, "dialer failed", it) }.isSuccess
        SosSession.set("call", if (ok) Mark.WARN else Mark.FAIL,
            if (ok) "123 marcado: toca Llamar" else "No pudimos abrir el teléfono: llama al 123")
        // Opening the dialer still returns false, because the user must tap Call; only a direct
        // call returns true.
        return false
    }

    /**
     * Asks the server to open the live trip and notify the contact list. On
     * failure the notification is left pending for a retry, except when the
     * server answers with the 429 limit.
     */
    suspend fun notifyContacts(ctx: Context, source: String, loc: Location?): Api.SosResult? {
        val s = Settings(ctx)
        val contacts = s.contacts
        val names = Words.contactNames(contacts)
        // Only show the waiting state if no earlier step set this mark.
        if (SosSession.mark("contacts") == null) {
            SosSession.set("contacts", Mark.WAIT,
                if (contacts.isEmpty()) "Abriendo tu enlace en vivo…" else "Avisando a $names…")
        }
        return try {
            // Latitude and longitude are sent as null when no fix is known.
            val result = Api.silentSos(loc?.latitude, loc?.longitude, contacts, source, s.myName)
            // Any successful reply clears the pending flag, even when no message was delivered.
            notifyPending = false
            SosSession.trip = result.trip
            // The zero-total case is tested first; otherwise 0 >= 0 would match the OK branch.
            // Example: sent 2 of total 3 skips the first two branches and shows a WARN with "2 de
            // 3".
            when {
                result.smsTotal == 0 ->
                    SosSession.set("contacts", Mark.FAIL,
                        "No tienes contactos de emergencia: agrégalos en Ajustes")
                result.smsSent >= result.smsTotal ->
                    SosSession.set("contacts", Mark.OK, "Avisamos a $names")
                result.smsSent > 0 ->
                    SosSession.set("contacts", Mark.WARN,
                        "Avisamos a ${result.smsSent} de ${result.smsTotal} contactos")
                else ->
                    SosSession.set("contacts", Mark.FAIL,
                        "No se pudo enviar el correo a tus contactos")
            }
            // When the reply is not reported, the "report" mark is left unchanged.
            if (result.reported) SosSession.set("report", Mark.OK, "Alerta publicada en el mapa")
            result
        } catch (e: ApiException) {
            // The 429 limit is not retried; any other status stays pending.
            notifyPending = e.status != 429
            SosSession.set("contacts", Mark.FAIL,
                if (e.status == 429) "Límite de SOS sin correo verificado: llama al 123"
                else "El servidor no respondió: seguimos intentando")
            Log.e(TAG, "server refused SOS: ${e.status} ${e.message}")
            null
        } catch (e: Exception) {
            // Any other exception, such as a network failure, keeps the notification pending.
            notifyPending = true
            SosSession.set("contacts", Mark.FAIL,
                if (contacts.isEmpty()) "Sin conexión: seguimos intentando"
                else "Sin señal: seguimos intentando avisar a $names")
            Log.e(TAG, "server call failed", e)
            null
        }
    }

    /** Checklist line for the location step: live link state, not the raw coordinates. */
    fun locationItem(ctx: Context, loc: Location?, sent: Boolean) {
        // Permission is checked first, so a missing grant shows the permission message even when a
        // location object was passed.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            SosSession.set("location", Mark.FAIL, "Sin permiso de ubicación: tus contactos no ven dónde estás")
            return
        }
        if (loc == null) {
            SosSession.set("location", Mark.FAIL, "Sin GPS todavía: seguimos buscando")
            return
        }
        if (!sent) {
            SosSession.set("location", Mark.WARN, "Ubicación lista: sale apenas haya señal")
        } else {
            SosSession.set("location", Mark.OK, "Ubicación en vivo compartida")
        }
    }

    fun lastKnown(ctx: Context): Location? {
        val perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        if (perm != PackageManager.PERMISSION_GRANTED) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Provider order does not matter because the newest fix by time wins. Providers that throw
        // or have no fix are skipped, and the result is null when none has one.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /**
     * A cached fix younger than a minute is used as is; otherwise waits up to
     * 8s for a GPS fix and falls back to the cached one.
     */
    suspend fun bestLocation(ctx: Context): Location? {
        val perm = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        if (perm != PackageManager.PERMISSION_GRANTED) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val cached = lastKnown(ctx)
        // Example: a fix 45 s old is returned at once, while one 70 s old triggers the GPS wait.
        if (cached != null && System.currentTimeMillis() - cached.time < 60_000) return cached
        val fresh = withTimeoutOrNull(8_000L) {
            suspendCancellableCoroutine<Location?> { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The listener removes itself after the first fix, making this a
                        // single-shot request.
                        runCatching { lm.removeUpdates(this) }
                        // isActive guards against resuming a continuation that the timeout has
                        // already cancelled.
                        if (cont.isActive) cont.resume(location)
                    }
                }
                runCatching {
                    // A minimum time of 0 and a minimum distance of 0 ask for the first available
                    // update, with callbacks delivered on the main looper.
                    lm.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0L, 0f, listener, ctx.mainLooper
                    )
                }.onFailure { if (cont.isActive) cont.resume(null) }
                // When the timeout cancels the wait, the listener is unregistered so updates stop.
                cont.invokeOnCancellation { runCatching { lm.removeUpdates(listener) } }
            }
        }
        // A timeout or failure falls back to the cached fix, which may be stale or null.
        return fresh ?: cached
    }

    fun buzz(ctx: Context, ms: Long = 180) {
        // On API 31 and above the default vibrator comes from VibratorManager; older versions use
        // the Vibrator service directly.
        val vib = if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        // Any failure to vibrate is swallowed, so buzzing never interrupts the SOS chain.
        runCatching { vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)) }
    }
}
