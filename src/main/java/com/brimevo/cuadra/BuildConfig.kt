package com.brimevo.cuadra

/** Build settings. The server's address is a setting (system property `cuadra.api`), so runs and
 *  tests point the app at the server stand-in on this machine. */
object BuildConfig {
    val API_BASE_URL: String get() = System.getProperty("cuadra.api", "http://127.0.0.1:8787")
}
