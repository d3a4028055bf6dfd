package com.brimevo.cuadra.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The risk-area document for a city: homicide counts, rates, ranks and risk factors per
 * area, plus the year spans and sources they were computed from.
 *
 * Cached on disk so it can be shown without a download.
 */
object Areas {

    data class Area(
        val aid: Int,
        val kind: String,
        val name: String,
        val locality: String?,
        val localityAid: Int?,
        val rate: Double,
        val rank: Double?,
        val of: Int?,
        val factor: Double?,
        val homicides: Int?,
        val pop: Int?,
        val barrios: Int?,
    )

    data class Doc(
        val years: String,
        val cityRate: Double,
        val textureYears: String,
        val sources: List<String>,
        val generatedAt: String?,
        val areas: List<Area>,
    )

    /**
     * Volatile so a document set on an IO thread is seen by readers on other threads.
     */
    @Volatile
    var doc: Doc? = null
        private set

    /** Areas are stored at the index of their aid; the aid is checked to be sure. */
    fun get(aid: Int?): Area? = aid?.let { doc?.areas?.getOrNull(it)?.takeIf { a -> a.aid == aid } }

    private fun file(ctx: Context, city: String) = File(ctx.filesDir, "risk-areas-$city.json")

    /** The file already on disk, if any. */
    suspend fun loadCached(ctx: Context, city: String = "bogota"): Boolean = withContext(Dispatchers.IO) {
        // Any document already in memory counts as loaded and the file is not read again.
        doc?.let { return@withContext true }
        val f = file(ctx, city)
        if (!f.exists()) return@withContext false
        runCatching { doc = parse(f.readText()); true }
            .onFailure { Log.e("Areas", "saved areas unreadable", it) }
            .getOrDefault(false)
    }

    /** Fetch the document and keep it. Returns false when the download or the parse fails. */
    suspend fun loadRemote(ctx: Context, city: String = "bogota"): Boolean = withContext(Dispatchers.IO) {
        val text = runCatching { Api.areas(city) }
            .onFailure { Log.w("Areas", "download failed: ${it.message}") }
            .getOrNull() ?: return@withContext false
        runCatching {
            doc = parse(text)
            // The in-memory document is replaced before the write, so a failed write still leaves
            // it loaded but returns false.
            file(ctx, city).writeText(text)
            true
        }.onFailure { Log.e("Areas", "bad areas file", it) }.getOrDefault(false)
    }

    /** Missing or null fields become null. */
    private fun parse(text: String): Doc {
        val o = JSONObject(text)
        val ja = o.getJSONArray("areas")
        val areas = (0 until ja.length()).map {
            val a = ja.getJSONObject(it)
            // optInt and optDouble return 0 or NaN for an absent or null key, so the explicit
            // checks keep "missing" distinct from a real zero.
            fun nullableInt(k: String): Int? = if (a.has(k) && !a.isNull(k)) a.optInt(k) else null
            fun nullableDbl(k: String): Double? = if (a.has(k) && !a.isNull(k)) a.optDouble(k) else null
            // When aid is absent it falls back to the array index, which keeps get() matching by
            // position.
            Area(
                aid = a.optInt("aid", it),
                kind = a.optString("kind"),
                name = a.optString("name"),
                locality = if (a.isNull("locality")) null else a.optString("locality").ifEmpty { null },
                localityAid = nullableInt("localityAid"),
                rate = a.optDouble("rate", 0.0),
                rank = nullableDbl("rank"),
                of = nullableInt("of"),
                factor = nullableDbl("factor"),
                homicides = nullableInt("homicides"),
                pop = nullableInt("pop"),
                barrios = nullableInt("barrios"),
            )
        }
        val sourceArray = o.optJSONArray("sources")
        fun span(key: String): String {
            val a = o.optJSONArray(key) ?: return ""
            val first = a.optInt(0)
            val last = a.optInt(a.length() - 1)
            // A single year prints alone, and a range uses an en dash, e.g. [2015, 2019, 2023]
            // gives "2015–2023". A missing array gives "".
            return if (first == last) first.toString() else "$first–$last"
        }
        return Doc(
            years = span("years"),
            cityRate = o.optDouble("cityRate", 0.0),
            textureYears = span("textureYears"),
            sources = List(sourceArray?.length() ?: 0) { sourceArray!!.getString(it) },
            generatedAt = o.optString("generatedAt").ifEmpty { null },
            areas = areas,
        )
    }
}
