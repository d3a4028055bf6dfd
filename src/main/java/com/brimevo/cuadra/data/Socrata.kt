package com.brimevo.cuadra.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Cliente del API Socrata para el dataset 4rxi-8m8d de datos.gov.co. */
object Socrata {

    /** Setting `cuadra.socrata`, so runs and tests point it at the server stand-in. */
    private val BASE get() = System.getProperty("cuadra.socrata", "https://www.datos.gov.co/resource/4rxi-8m8d.json")

    data class MonthCount(val month: String, val total: Int)
    data class CityTrend(
        val months: List<MonthCount> = emptyList(),
        val lastMonthTotal: Int = 0,
        val prevMonthTotal: Int = 0,
    )

    /** Tendencia agregada por mes del municipio [codMuni].
     *  Devuelve hasta 12 meses, del más viejo al más reciente. */
    suspend fun cityTrend(codMuni: String): Result<CityTrend> = withContext(Dispatchers.IO) {
        /**
         * Network, JSON and number-parsing failures all end up as a failed Result rather than
         * being thrown.
         */
        runCatching {
            // las comillas simples se duplican para escaparlas dentro del literal SoQL
            val q = "\$select=${enc("date_trunc_ym(fecha_hecho) as mes, sum(cantidad) as total")}" +
                    "&\$where=${enc("cod_muni='${codMuni.replace("'", "''")}'")}" +
                    "&\$group=mes" +
                    "&\$order=${enc("mes DESC")}" +
                    "&\$limit=13" // pedimos 13: el mes más reciente se descarta abajo
            val url = URL("$BASE?$q")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
            }
            val arr = JSONArray(
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            )
            // Rows come newest first because of mes DESC; reversing puts them oldest first.
            val rows = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // total may arrive as a decimal string such as "12.0"; it is truncated to 12.
                MonthCount(
                    month = o.getString("mes").take(7), // "aaaa-mm"
                    total = o.getString("total").toDouble().toInt(),
                )
            }.reversed()

            // descartamos el mes más reciente
            val completed = rows.dropLast(1)
            val last = completed.lastOrNull()?.total ?: 0
            // With fewer than two completed months the index is negative, so prev falls back to 0.
            val prev = completed.getOrNull(completed.size - 2)?.total ?: 0
            CityTrend(completed, last, prev)
        }
    }

    /**
     * URLEncoder turns spaces into '+'; a real plus is already %2B, so only spaces become %20.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
