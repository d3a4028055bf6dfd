/*
 * Builds the SOS readiness checklist shown to the user. permissions reads runtime permissions and
 * system settings into a map of booleans keyed by name. check combines that map with the user's
 * Settings and the email verification flag into an ordered list of Items, each OK, MISSING or OFF.
 * Report then summarizes the list, leaving OFF items out of the score so that disabled features
 * never lower it.
 */
package com.brimevo.cuadra.data

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.brimevo.cuadra.FakeOff
import com.brimevo.cuadra.SilentSosService

/**
 * ¿Está lista la app para el SOS?
 *
 * Revisa permiso por permiso y explica para qué sirve cada uno.
 */
object SosReadiness {

    /**
     * OFF means the user has turned off the feature that needs this item, so it counts neither as
     * ready nor as missing.
     */
    enum class State { OK, MISSING, OFF }

    data class Item(
        val key: String,
        val emoji: String,
        val title: String,
        val why: String,
        val state: State,
    )

    data class Report(val items: List<Item>) {
        /**
         * Only OK and MISSING items count. For example, with 10 items of which 2 are OFF and 6 are
         * OK, ready is 6, total is 8 and label reads "SOS listo 6/8".
         */
        private val counted get() = items.filter { it.state != State.OFF }
        val ready get() = counted.count { it.state == State.OK }
        val total get() = counted.size
        /**
         * If every item is OFF, ready and total are both 0, so allReady is true.
         */
        val allReady get() = ready == total
        /**
         * OFF items are excluded here as well, so this lists only what the user still has to grant
         * or set up.
         */
        val missing get() = items.filter { it.state == State.MISSING }
        val label get() = if (allReady) "SOS listo" else "SOS listo $ready/$total"
    }

    /**
     * True only when the permission is currently granted to this context's app.
     */
    private fun Context.has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Estado de cada permiso o ajuste que necesita el SOS, por clave.
     */
    fun permissions(ctx: Context): Map<String, Boolean> {
        // nm is only dereferenced on API 34 and above, because the SDK check before it
        // short-circuits.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val pm = ctx.getSystemService(PowerManager::class.java)
        // The notifications entry is true below API 33, and the fullscreen entry is true below API
        // 34, without asking the system.
        return mapOf(
            "location" to ctx.has(Manifest.permission.ACCESS_FINE_LOCATION),
            "notifications" to (Build.VERSION.SDK_INT < 33 ||
                ctx.has(Manifest.permission.POST_NOTIFICATIONS)),
            "call" to ctx.has(Manifest.permission.CALL_PHONE),
            "mic" to ctx.has(Manifest.permission.RECORD_AUDIO),
            "overlay" to FakeOff.canShow(ctx),
            "fullscreen" to (Build.VERSION.SDK_INT < 34 || nm!!.canUseFullScreenIntent()),
            "battery" to pm!!.isIgnoringBatteryOptimizations(ctx.packageName),
            "volume" to SilentSosService.isEnabled(ctx),
        )
    }

    fun check(ctx: Context, s: Settings, verified: Boolean): Report {
        val p = permissions(ctx)

        // A missing key gives null, which becomes MISSING just like false.
        fun Boolean?.ok() = if (this == true) State.OK else State.MISSING

        val items = buildList {
            add(
                Item(
                    "location", "📍", "Ubicación precisa",
                    "Para que tus contactos y el 123 sepan dónde estás.",
                    p["location"].ok(),
                )
            )
            add(
                Item(
                    "call", "📞", "Llamar al 123 sin tocar nada",
                    "Sin el permiso abrimos el marcador con el 123 y tienes que tocar Llamar.",
                    when {
                        // With auto-call disabled, the item is OFF whether or not CALL_PHONE is
                        // granted. The volume, mic and overlay items below follow the same rule
                        // with their own settings.
                        !s.sosAutoCall -> State.OFF
                        else -> p["call"].ok()
                    },
                )
            )
            // This state comes from the saved contact list, not from a permission.
            add(
                Item(
                    "contacts", "👥", "Contactos de emergencia",
                    "Las personas que reciben tu ubicación en vivo.",
                    (s.contacts.isNotEmpty()).ok(),
                )
            )
            // The confirmation item is added only when at least one contact exists. Example:
            // states ["confirmed", "pending"] give OK, while ["confirmed", "error"] give MISSING.
            if (s.contacts.isNotEmpty()) {
                val states = s.contacts.map { s.stateOf(it) }
                // Al menos uno confirmó y ninguno quedó sin invitar o con error.
                val allConfirmed = states.any { it == "confirmed" } &&
                    states.none { it == "none" || it == "error" }
                add(
                    Item(
                        "confirmed", "✉️", "Tus contactos confirmaron",
                        "Quien confirmó ya recibió un correo nuestro: un SOS no se le irá a spam.",
                        allConfirmed.ok(),
                    )
                )
            }
            // verified is supplied by the caller; check does not look it up itself.
            add(
                Item(
                    "email", "✅", "Correo verificado",
                    "Sin él, tu SOS tiene un límite diario y no se publica en el mapa.",
                    verified.ok(),
                )
            )
            add(
                Item(
                    "notifications", "🔔", "Notificaciones",
                    "Para el \"¿Todo bien?\" y las alarmas de tus contactos.",
                    p["notifications"].ok(),
                )
            )
            add(
                Item(
                    "battery", "🔋", "Que Android no la apague",
                    "Algunos celulares cierran apps en segundo plano y cortarían el SOS.",
                    p["battery"].ok(),
                )
            )
            // Below API 34 this item is left out of the list rather than marked OFF, so it does
            // not show up at all.
            if (Build.VERSION.SDK_INT >= 34) {
                add(
                    Item(
                        "fullscreen", "🚨", "Alarma a pantalla completa",
                        "Si un contacto pide ayuda, la alarma se abre aunque el celular esté bloqueado.",
                        p["fullscreen"].ok(),
                    )
                )
            }
            add(
                Item(
                    "volume", "🔊", "SOS con el botón de volumen",
                    "Volumen arriba 3 s, sin sacar el celular.",
                    when {
                        !s.silentSos -> State.OFF
                        else -> p["volume"].ok()
                    },
                )
            )
            add(
                Item(
                    "mic", "🎙️", "Micrófono para evidencia",
                    "Graba audio durante el SOS para la denuncia.",
                    when {
                        !s.sosRecordAudio -> State.OFF
                        else -> p["mic"].ok()
                    },
                )
            )
            add(
                Item(
                    "overlay", "⬛", "Pantalla negra",
                    "El celular parece apagado durante el SOS.",
                    when {
                        !s.sosFakeOff -> State.OFF
                        else -> p["overlay"].ok()
                    },
                )
            )
        }
        // Items keep the order in which they were added, which is the order the report lists them.
        return Report(items)
    }
}
