package com.brimevo.cuadra

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Entradas al SOS: todas pasan por SosService. */
object SilentSos {
    fun trigger(ctx: Context, source: String) =
        send(ctx, "com.brimevo.cuadra.SOS_TRIGGER") { putExtra("source", source) }

    /** Simulacro: el mismo camino sin avisar a nadie (email: manda el correo de simulacro). */
    fun drill(ctx: Context, on: Boolean, email: Boolean = false) =
        if (on) send(ctx, "com.brimevo.cuadra.SOS_TRIGGER") {
            putExtra("source", "simulacro"); putExtra("dry", true); putExtra("email", email)
        } else end(ctx)

    fun safe(ctx: Context) = send(ctx, "com.brimevo.cuadra.SOS_SAFE")
    fun end(ctx: Context) = send(ctx, "com.brimevo.cuadra.SOS_END")

    private fun send(ctx: Context, action: String, extras: Intent.() -> Unit = {}) {
        ContextCompat.startForegroundService(ctx, Intent(ctx, SosService::class.java).setAction(action).apply(extras))
    }
}
