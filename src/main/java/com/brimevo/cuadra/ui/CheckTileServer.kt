package com.brimevo.cuadra.ui

import java.net.HttpURLConnection
import java.net.URL

// Comprueba con una petición HEAD si el servidor de tiles responde (2xx o 3xx).
// Cualquier error cuenta como caído.
internal object Conectividad {
    /** El estilo del mapa base. Setting `cuadra.tiles`, so runs and tests point it at the server stand-in. */
    val estilo: String get() = System.getProperty("cuadra.tiles", "https://tiles.openfreemap.org/styles/dark")

    fun servidorTilesResponde(): Boolean = try {
        val cx = URL(estilo)
            .openConnection() as HttpURLConnection
        // Connect and read are each capped at 5 s, so an unreachable server yields false within
        // about 10 s.
        cx.connectTimeout = 5000
        cx.readTimeout = 5000
        cx.requestMethod = "HEAD"
        val codigo = cx.responseCode
        cx.disconnect()
        codigo in 200..399
    } catch (e: Throwable) { false }
}
