/*
 * Keeps a list of reports cached in a JSON file in app storage, and a queue of submissions made
 * while offline in a second file, and ties both to the token held by Api. The constructor loads
 * both files. refresh first sends queued submissions, then replaces cached synced reports inside
 * the radius with the server's list. submit posts directly, or on an IOException queues a local
 * pending report. Most changes to either list are followed by rewriting the matching file. The map
 * reads through visible and geoJson, which filter by expiry and public type.
 */
package com.brimevo.cuadra.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Report cache + verification state + offline outbox. */
class ReportStore(context: Context) {

    /**
     * Holds token, reporterId and trust; wipe clears all of them at once.
     */
    private val prefs = context.getSharedPreferences("cuadra", Context.MODE_PRIVATE)
    private val cacheFile = File(context.filesDir, "reports_cache.json")
    private val pendingFile = File(context.filesDir, "reports_pending.json")

    private val cache = mutableListOf<Report>()
    private val pending = mutableListOf<PendingSubmit>() // local-only until synced

    /**
     * Reads "anon" until markVerified has stored an id.
     */
    val reporterId: String get() = prefs.getString("reporterId", null) ?: "anon"
    /**
     * Only the in-memory token counts, so the 401 branch in submit and wipe both turn this false
     * at once.
     */
    val isVerified: Boolean get() = Api.token != null
    /**
     * Reads 0.35 until markVerified or a successful send stores the server's value; it is stored
     * as a Float, so some precision is lost.
     */
    val trust: Double get() = prefs.getFloat("trust", 0.35f).toDouble()

    private fun setTrust(v: Double) = prefs.edit().putFloat("trust", v.toFloat()).apply()

    /**
     * A null device coordinate is persisted by omitting its key.
     */
    data class PendingSubmit(val local: Report, val devLat: Double?, val devLon: Double?)

    /**
     * Each file is read in its own runCatching, so a corrupt cache file leaves the cache empty or
     * partly filled without stopping the queue from loading.
     */
    init {
        Api.init(context)
        runCatching {
            if (cacheFile.exists()) {
                val arr = JSONArray(cacheFile.readText())
                for (i in 0 until arr.length()) cache.add(Report.fromJson(arr.getJSONObject(i)))
            }
        }
        runCatching {
            if (pendingFile.exists()) {
                val arr = JSONArray(pendingFile.readText())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    pending.add(
                        PendingSubmit(
                            Report.fromJson(o.getJSONObject("r")),
                            o.optDouble("dlat").takeIf { !it.isNaN() },
                            o.optDouble("dlon").takeIf { !it.isNaN() },
                        )
                    )
                }
            }
        }
    }

    sealed class SubmitResult {
        data class Ok(val report: Report, val note: String?) : SubmitResult()
        data class Rejected(val reason: String) : SubmitResult()
    }

    /** Adopt a fresh verification result. */
    fun markVerified(v: Api.Verify) {
        // Setting the token in memory makes isVerified true at once; the prefs write is applied
        // asynchronously.
        Api.token = v.token
        prefs.edit().putString("token", v.token).putString("reporterId", v.reporterId)
            .putFloat("trust", v.trust.toFloat()).apply()
    }

    /** Pull nearby reports + flush any queued submits. Returns true if network was reachable. */
    suspend fun refresh(lat: Double, lon: Double, radiusM: Int = 6000): Boolean {
        var online = true
        try {
            // flushPending handles its own IOException, so only a failure in the fetch below marks
            // the call offline and skips the merge and the save.
            flushPending()
            val reports = Api.reports(lat, lon, radiusM, reporterId)
            synchronized(cache) {
                // Remove synced entries we may also hold (avoid dup) then merge.
                cache.removeAll { !it.pending && HexGrid.distanceM(lat, lon, it.lat, it.lon) <= radiusM }
                // Pending entries and synced ones farther than radiusM survive the merge. With the
                // default 6000, a synced report 7 km away stays cached.
                cache.addAll(reports)
            }
            saveCache()
        } catch (e: IOException) {
            online = false
        }
        return online
    }

    /** Submit a confirmed report. Queued when offline. */
    suspend fun submit(
        type: ReportType,
        lat: Double,
        lon: Double,
        deviceLat: Double?,
        deviceLon: Double?,
        now: Long,
    ): SubmitResult {
        // Only submitting needs verification; reading the map does not.
        if (!isVerified) {
            return SubmitResult.Rejected("Verifica tu correo para reportar. Ver el mapa es gratis y no requiere cuenta.")
        }
        return try {
            val res = Api.submit(type, lat, lon, deviceLat, deviceLon, reporterId)
            setTrust(res.trust)
            synchronized(cache) { cache.add(res.report) }
            saveCache()
            SubmitResult.Ok(res.report, res.note)
        } catch (e: ApiException) {
            // Dropping the token from memory and prefs makes later submits fail the local check
            // above.
            if (e.status == 401) { Api.token = null; prefs.edit().remove("token").apply() }
            SubmitResult.Rejected(e.message ?: "Rechazado")
        } catch (e: IOException) {
            // Offline: queue for later; public types show right away.
            val r = Report(
                type = type, lat = lat, lon = lon, createdAt = now,
                expiresAt = now + type.ttlMinutes * 60_000L,
                score = 1.0, pending = true, mine = true,
            )
            // The local copy expires ttlMinutes from now; for example, 30 minutes gives now +
            // 1,800,000 ms. Non-public types are queued but never cached, so they never appear in
            // visible or geoJson.
            pending.add(PendingSubmit(r, deviceLat, deviceLon))
            savePending()
            if (type.public) synchronized(cache) { cache.add(r) }
            SubmitResult.Ok(r, "Sin señal: se enviará cuando vuelva la conexión.")
        }
    }

    /**
     * A still-queued report is cancelled locally without any network call. Otherwise the server is
     * asked to delete it. Only an IOException becomes a failure; other exceptions reach the
     * caller.
     */
    suspend fun undo(id: String): Result<Unit> {
        val p = pending.indexOfFirst { it.local.id == id }
        if (p >= 0) {
            pending.removeAt(p); savePending()
            synchronized(cache) { cache.removeAll { it.id == id } }
            saveCache()
            return Result.success(Unit)
        }
        return try {
            Api.deleteReport(id)
            synchronized(cache) { cache.removeAll { it.id == id } }
            saveCache()
            Result.success(Unit)
        } catch (e: IOException) { Result.failure(e) }
    }

    suspend fun vote(id: String, saw: Boolean): Result<Report> = try {
        val r = Api.vote(id, saw, reporterId)
        // The server's copy replaces the cached one. If the id is not cached, nothing is added,
        // but the result is still returned.
        synchronized(cache) { cache.indexOfFirst { it.id == id }.let { i -> if (i >= 0) cache[i] = r } }
        saveCache()
        Result.success(r)
    } catch (e: IOException) { Result.failure(e) }

    private suspend fun flushPending() {
        if (pending.isEmpty()) return
        // A copy is walked, so a report queued or undone while a send waits on the network does not
        // break the walk; sent entries leave the queue itself. Entries stay queued in their
        // original order.
        for (p in pending.toList()) {
            if (p !in pending) continue // undone meanwhile
            try {
                val res = Api.submit(p.local.type, p.local.lat, p.local.lon, p.devLat, p.devLon, reporterId)
                setTrust(res.trust)
                synchronized(cache) {
                    // The server's report is added in place of the queued copy.
                    cache.removeAll { it.id == p.local.id } // drop optimistic copy
                    cache.add(res.report)
                }
                pending.remove(p)
            } catch (e: ApiException) {
                pending.remove(p) // server rejected — drop, surface nothing
                synchronized(cache) { cache.removeAll { it.id == p.local.id } }
            } catch (e: IOException) {
                // The first IOException ends the pass, leaving this entry and all later ones
                // queued for the next refresh. What was sent before it is saved below.
                break // still offline
            }
        }
        // Both files are written once, after the loop ends or breaks.
        savePending(); saveCache()
    }

    /**
     * Returns a filtered copy, so callers can iterate it without holding the lock.
     */
    fun visible(now: Long): List<Report> = synchronized(cache) {
        cache.filter { it.expiresAt > now && it.type.public }
    }
    /**
     * Same result as visible.
     */
    fun all(now: Long): List<Report> = visible(now)
    val pendingCount: Int get() = pending.size

    /** Erase all local report data + token. */
    fun wipe() {
        // Clears both lists, both files, the token and every pref, including reporterId and trust,
        // then resets the Api install state.
        cache.clear(); pending.clear()
        cacheFile.delete(); pendingFile.delete()
        Api.token = null
        prefs.edit().clear().apply()
        Api.resetInstall()
    }

    private fun saveCache() = runCatching {
        // The list is serialised under the lock, but the file is written outside it; write errors
        // are swallowed by runCatching.
        val arr = JSONArray(); synchronized(cache) { cache.forEach { arr.put(it.toJson()) } }
        cacheFile.writeText(arr.toString())
    }

    private fun savePending() = runCatching {
        val arr = JSONArray()
        // The whole queue is rewritten on each call.
        pending.forEach {
            val o = JSONObject().put("r", it.local.toJson())
            // NaN is not valid JSON; a missing key reads back as null
            it.devLat?.let { v -> o.put("dlat", v) }
            it.devLon?.let { v -> o.put("dlon", v) }
            arr.put(o)
        }
        pendingFile.writeText(arr.toString())
    }

    /** GeoJSON of public reports, including ones expired less than a minute ago. */
    fun geoJson(now: Long): String {
        val features = JSONArray()
        val shown = synchronized(cache) {
            // Reports expired within the last 60,000 ms are kept so they can be drawn with gone =
            // 1.
            cache.filter { it.type.public && it.expiresAt > now - 60_000L }
        }
        // minutesLeft truncates toward zero, so both a report expiring in 30 s and one expired 30
        // s ago show 0. ageMin is clamped at 0, and pending reports get the grey colour and the
        // rep-pending icon.
        shown.forEach { r ->
            val props = JSONObject()
                .put("id", r.id).put("type", r.type.name).put("label", r.type.label)
                .put("emoji", r.type.emoji).put("color", if (r.pending) "#8C93A6" else r.type.color)
                .put("score", r.score).put("minutesLeft", ((r.expiresAt - now) / 60_000L).toInt())
                .put("ageMin", ((now - r.createdAt) / 60_000L).toInt().coerceAtLeast(0))
                .put("icon", if (r.pending) "rep-pending" else "rep-${r.type.name}")
                .put("gone", if (r.expiresAt <= now) 1 else 0)
                .put("mine", r.mine).put("corr", r.corroborations).put("den", r.denials)
            // Coordinates go lon then lat, the order GeoJSON uses.
            features.put(JSONObject()
                .put("type", "Feature").put("properties", props)
                .put("geometry", JSONObject().put("type", "Point")
                    .put("coordinates", JSONArray().put(r.lon).put(r.lat))))
        }
        return JSONObject().put("type", "FeatureCollection").put("features", features).toString()
    }
}
