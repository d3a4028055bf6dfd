/*
 * A singleton HTTP client for the app's backend: it builds every request against
 * BuildConfig.API_BASE_URL and maps the JSON replies into the nested data classes. init must run
 * first, because it loads the sign-in token and the install id that request attaches as headers.
 * Most endpoint methods build a JSONObject, pass it to request and read fields back with the small
 * helpers defined after uploadAudio; getText and uploadAudio open their own connections instead.
 * Server errors surface as ApiException, carrying the HTTP status and the server's error text when
 * the body has one.
 */
package com.brimevo.cuadra.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.brimevo.cuadra.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sent as the X-App-Version header on requests made with install=true.
 */
private const val V = "0.9 (9)"

object Api {
    /**
     * A getter, so the base URL is read from BuildConfig on every call rather than being stored.
     */
    val base get() = BuildConfig.API_BASE_URL
    /**
     * When non-null, request and uploadAudio send it as a Bearer Authorization header on every
     * call, whatever the install flag.
     */
    var token: String? = null
    /**
     * Empty until init runs, and request skips all the install headers while it is empty.
     */
    var installId: String = ""
    /**
     * Set only by init, so resetInstall before init changes the id in memory but doesn't persist
     * it.
     */
    private var prefs: SharedPreferences? = null

    data class Trip(val id: String, val token: String, val url: String)
    data class Verify(val token: String, val reporterId: String, val trust: Double)
    data class ContactStatus(val email: String, val status: String, val sentNow: Boolean)
    data class Risk(val geoJson: String, val flat: Boolean, val label: String, val generatedAt: String?, val years: String?)
    data class Submitted(val report: Report, val trust: Double, val note: String?)
    data class SosResult(val trip: Trip, val smsSent: Int, val smsTotal: Int, val reported: Boolean)
    data class TripStart(val trip: Trip, val smsSent: Int, val smsTotal: Int)
    /** A maneuver: its type (Valhalla's numbering), what to show and say, and the index of the
     *  route point where it starts. */
    data class Step(val type: Int, val instruction: String, val verbal: String, val begin: Int)
    /** coords are [lon, lat] pairs, as in GeoJSON. */
    data class Route(
        val label: String, val minutes: Int, val km: Double, val safety: Int, val hotMeters: Int,
        val liveNearby: Int, val coords: List<DoubleArray>, val steps: List<Step>,
    )
    data class RoutePlan(val routes: List<Route>, val baseLayer: String?)
    data class Place(val name: String, val detail: String = "", val lat: Double, val lon: Double, val kind: String = "")
    data class Alert(
        val tripId: String, val fromName: String?, val youAre: String?, val status: String,
        val startedAt: Long, val lastPing: Long, val audioClips: Int, val url: String, val helpers: List<String>,
    )
    data class TripView(
        val status: String, val fromName: String?, val destName: String?, val lat: Double?, val lon: Double?,
        val lastPing: Long, val remainingMin: Int?, val endedAt: Long?, val helpers: List<String>,
    )

    /** Reads the install id (made once) and the sign-in token kept by ReportStore. */
    fun init(ctx: Context) {
        val p = ctx.getSharedPreferences("cuadra", Context.MODE_PRIVATE)
        prefs = p
        token = p.getString("token", null)
        // The id is generated only when none is stored, so it stays the same across launches;
        // apply() writes it asynchronously.
        installId = p.getString("installId", null) ?: UUID.randomUUID().toString().also {
            p.edit().putString("installId", it).apply()
        }
    }

    /** A new install id, as after a fresh install. */
    fun resetInstall() {
        installId = UUID.randomUUID().toString()
        prefs?.edit()?.putString("installId", installId)?.apply()
    }

    /** GET de texto. Acepta gzip y solo descomprime cuando el servidor responde
     *  con Content-Encoding gzip. */
    suspend fun getText(path: String): String = withContext(Dispatchers.IO) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Accept-Encoding", "gzip")
        // Reading responseCode is what sends the request; the default method is GET.
        val code = c.responseCode
        // Error statuses (400 and above) are read from errorStream, and a null stream becomes an
        // ApiException with the status.
        val raw = (if (code < 400) c.inputStream else c.errorStream) ?: throw ApiException(code, "Sin respuesta")
        // The body is gunzipped only when Content-Encoding is exactly "gzip"; any other value is
        // read as plain text.
        val body = (if (c.contentEncoding == "gzip") GZIPInputStream(raw) else raw)
            .bufferedReader().use { it.readText() }
        // The message is the JSON "error" field; when the body isn't JSON or the field is empty,
        // it falls back to "Error <code>", for example "Error 502".
        if (code >= 400) throw ApiException(code, runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty().ifEmpty { "Error $code" })
        body
    }

    /** install=true añade las cabeceras de instalación: id de instalación, versión
     *  de la app y versión de Android. */
    suspend fun request(path: String, method: String = "GET", install: Boolean = false, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // Same read path as getText, but with a 20 s read timeout, a configurable method and an
        // optional JSON body.
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Accept-Encoding", "gzip")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // The install id, app version and Android release are added only when the caller asks for
        // them.
        if (install && installId.isNotEmpty()) {
            c.setRequestProperty("X-Install-Id", installId)
            c.setRequestProperty("X-App-Version", V)
            c.setRequestProperty("X-Android", Build.VERSION.RELEASE ?: "")
        }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // Writing to outputStream sends the body before responseCode is read; it is encoded
            // with the platform default charset, which is UTF-8 on Android.
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        val raw = (if (code < 400) c.inputStream else c.errorStream) ?: throw ApiException(code, "Sin respuesta")
        // Decodificar a string y entonces parsear: así un cuerpo que no es JSON
        // nunca aflora como un JSONException críptico, sino como un mensaje legible
        // con el código de estado.
        val text = (if (c.contentEncoding == "gzip") GZIPInputStream(raw) else raw)
            .bufferedReader().use { it.readText() }
        // A body that isn't JSON is wrapped as {"error": first 200 characters}, so a 500 HTML page
        // yields an ApiException whose message is the start of that page.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("error", text.take(200)) }
        // optString falls back to "Error <code>" only when the "error" key is missing.
        if (code >= 400) throw ApiException(code, json.optString("error", "Error $code"))
        json
    }

    /** Sube el cuerpo crudo del audio como audio/mp4, sin JSON ni base64: el cuerpo
     *  es el fichero. Devuelve el campo `clips` de la respuesta. */
    suspend fun uploadAudio(t: Trip, n: Int, bytes: ByteArray): Int = withContext(Dispatchers.IO) {
        // The trip token and the clip number n go in the query string, because the request body
        // carries only the audio bytes.
        val c = URL(base + "/trips/${t.id}/audio?token=${t.token}&n=$n")
            .openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "audio/mp4")
        c.setRequestProperty("Accept", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(bytes) }
        val code = c.responseCode
        // No Accept-Encoding is set here, so the body is read as plain text; a missing stream
        // leaves it empty.
        val txt = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        // The message is the JSON "error" field, or the raw text when the error body doesn't parse
        // as JSON.
        if (code >= 400) throw ApiException(code, runCatching { JSONObject(txt).optString("error") }.getOrDefault(txt))
        // Returns 0 when the reply has no "clips" field.
        JSONObject(txt).optInt("clips")
    }

    /**
     * Values placed in query strings go through this; numbers are interpolated as they are.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * A null array gives an empty list, so this!! is reached only when this is non-null.
     */
    private fun JSONArray?.strings() = List(this?.length() ?: 0) { this!!.getString(it) }
    /**
     * A missing key, a JSON null and an empty string all come back as null.
     */
    private fun JSONObject.optStr(k: String) = if (isNull(k)) null else optString(k).ifEmpty { null }
    /**
     * Missing or null gives null; otherwise optDouble, which returns NaN for a value that isn't
     * numeric.
     */
    private fun JSONObject.optNum(k: String) = if (isNull(k) || !has(k)) null else optDouble(k)
    private fun trip(o: JSONObject) = Trip(o.getString("id"), o.getString("token"), o.getString("url"))
    /**
     * Requires a "contacts" array whose items have "email" and "status"; "sentNow" defaults to
     * false.
     */
    private fun statuses(o: JSONObject) = o.getJSONArray("contacts").let { a ->
        List(a.length()) { a.getJSONObject(it).run { ContactStatus(getString("email"), getString("status"), optBoolean("sentNow")) } }
    }
    /**
     * Only the name and email of each contact are sent.
     */
    private fun contactsJson(contacts: List<Settings.Contact>) =
        JSONArray().apply { contacts.forEach { put(JSONObject().put("name", it.name).put("email", it.email)) } }

    /** La capa de riesgo de una hora (0..23); flat cuando vale para todas. */
    suspend fun risk(city: String, hour: Int): Risk {
        // Outside "geoJson", every field is optional: flat defaults to false and the label
        // defaults to "oficial".
        val o = request("/risk?city=${enc(city)}&hour=$hour")
        return Risk(o.getString("geoJson"), o.optBoolean("flat"), o.optString("label", "oficial"),
            o.optStr("generatedAt"), o.optStr("years"))
    }

    suspend fun areas(city: String): String = getText("/areas?city=${enc(city)}")

    suspend fun reports(lat: Double, lon: Double, radiusM: Int, reporterId: String): List<Report> {
        // install=true sends the install headers, and the reporter id is also passed in the query.
        val a = request("/reports?lat=$lat&lon=$lon&radius=$radiusM&reporter=${enc(reporterId)}", install = true)
            .getJSONArray("reports")
        return List(a.length()) { Report.fromRemote(a.getJSONObject(it), reporterId) }
    }

    suspend fun submit(type: ReportType, lat: Double, lon: Double, deviceLat: Double?, deviceLon: Double?, reporterId: String): Submitted {
        // On Android, putting a null value in a JSONObject removes the key, so a missing device
        // position simply leaves deviceLat and deviceLon out of the body.
        val o = request("/reports", "POST", true, JSONObject().put("type", type.name).put("lat", lat).put("lon", lon)
            .put("deviceLat", deviceLat).put("deviceLon", deviceLon).put("reporterId", reporterId))
        // If the server omits trust, it defaults to 0.35, and a missing or empty note becomes
        // null.
        return Submitted(Report.fromRemote(o.getJSONObject("report"), reporterId), o.optDouble("trust", 0.35), o.optStr("note"))
    }

    suspend fun vote(id: String, saw: Boolean, reporterId: String): Report =
        Report.fromRemote(request("/reports/${enc(id)}/vote", "POST", true,
            JSONObject().put("saw", saw).put("reporterId", reporterId)).getJSONObject("report"), reporterId)

    suspend fun deleteReport(id: String) { request("/reports/${enc(id)}", "DELETE", true) }

    /** Pide el código por correo. Devuelve el código cuando el servidor lo incluye (pruebas). */
    suspend fun authStart(email: String): String? =
        request("/auth/start", "POST", true, JSONObject().put("email", email)).optStr("code")

    suspend fun authVerify(email: String, code: String): Verify {
        val o = request("/auth/verify", "POST", true, JSONObject().put("email", email).put("code", code))
        // token and reporterId are required fields, and trust defaults to 0.35 as in submit.
        return Verify(o.getString("token"), o.getString("reporterId"), o.optDouble("trust", 0.35))
    }

    /**
     * The kind defaults to "invitacion"; the reply lists a ContactStatus for each contact.
     */
    suspend fun inviteContacts(contacts: List<Settings.Contact>, myName: String, kind: String = "invitacion"): List<ContactStatus> =
        statuses(request("/contacts/invite", "POST", true, JSONObject()
            .put("contacts", contactsJson(contacts)).put("myName", myName).put("kind", kind)))

    suspend fun contactStatus(emails: List<String>): List<ContactStatus> =
        statuses(request("/contacts/status", "POST", true, JSONObject().put("emails", JSONArray(emails))))

    suspend fun feedback(payload: JSONObject) { request("/feedback", "POST", true, payload) }

    /**
     * A null lat or lon is dropped from the body, as in submit; the returned trip comes from the
     * reply's "trip" object.
     */
    suspend fun silentSos(lat: Double?, lon: Double?, contacts: List<Settings.Contact>, source: String, myName: String): SosResult {
        val o = request("/sos", "POST", true, JSONObject().put("lat", lat).put("lon", lon)
            .put("contacts", contactsJson(contacts)).put("source", source).put("myName", myName))
        return SosResult(trip(o.getJSONObject("trip")), o.optInt("smsSent"), o.optInt("smsTotal"), o.optBoolean("reported"))
    }

    suspend fun createTrip(
        destName: String, destLat: Double, destLon: Double, minutes: Int, mode: String, coords: List<DoubleArray>,
        contacts: List<Settings.Contact>, myName: String, announce: Boolean,
    ): TripStart {
        // Each point is sent in the order it has in the list, so [lon, lat] pairs from a Route go
        // out unchanged.
        val line = JSONArray().apply { coords.forEach { put(JSONArray().put(it[0]).put(it[1])) } }
        val o = request("/trips", "POST", true, JSONObject().put("destName", destName).put("destLat", destLat)
            .put("destLon", destLon).put("minutes", minutes).put("mode", mode).put("coords", line)
            .put("contacts", contactsJson(contacts)).put("myName", myName).put("announce", announce))
        return TripStart(trip(o.getJSONObject("trip")), o.optInt("smsSent"), o.optInt("smsTotal"))
    }

    /**
     * Trip calls authenticate with the trip token in the query and don't ask for the install
     * headers.
     */
    suspend fun pingTrip(t: Trip, lat: Double, lon: Double, progress: Float, remainingMin: Int, offRoute: Boolean) {
        request("/trips/${t.id}/ping?token=${t.token}", "POST", body = JSONObject().put("lat", lat).put("lon", lon)
            .put("progress", progress.toDouble()).put("remainingMin", remainingMin).put("offRoute", offRoute))
    }

    suspend fun endTrip(t: Trip, status: String, lat: Double?, lon: Double?) {
        // A null lat or lon is left out of the body.
        request("/trips/${t.id}/end?token=${t.token}", "POST", body = JSONObject().put("status", status).put("lat", lat).put("lon", lon))
    }

    suspend fun alertTrip(t: Trip, reason: String, lat: Double?, lon: Double?) {
        request("/trips/${t.id}/alert?token=${t.token}", "POST", body = JSONObject().put("reason", reason).put("lat", lat).put("lon", lon))
    }

    /**
     * A reply without a "helpers" array gives an empty list.
     */
    suspend fun tripHelpers(id: String): List<String> = request("/trips/${enc(id)}/helpers").optJSONArray("helpers").strings()

    /** La respuesta de un contacto a una alerta: coming, called o seen. */
    suspend fun respond(tripId: String, kind: String, name: String) {
        request("/trips/${enc(tripId)}/respond", "POST", true, JSONObject().put("kind", kind).put("name", name))
    }

    suspend fun route(oLat: Double, oLon: Double, dLat: Double, dLon: Double, mode: String, hour: Int): RoutePlan {
        // from and to are both written as "lat,lon", and only mode is URL-encoded.
        val o = request("/route?from=$oLat,$oLon&to=$dLat,$dLon&mode=${enc(mode)}&hour=$hour", install = true)
        val a = o.getJSONArray("routes")
        return RoutePlan(List(a.length()) { i ->
            val r = a.getJSONObject(i)
            val c = r.getJSONArray("coords")
            val st = r.getJSONArray("steps")
            // minutes, km and safety are required, while hotMeters and liveNearby default to 0. A
            // step with no "verbal" reuses its instruction text, and begin defaults to 0.
            Route(r.optString("label"), r.getInt("minutes"), r.getDouble("km"), r.getInt("safety"), r.optInt("hotMeters"),
                r.optInt("liveNearby"), List(c.length()) { c.getJSONArray(it).let { p -> doubleArrayOf(p.getDouble(0), p.getDouble(1)) } },
                List(st.length()) { st.getJSONObject(it).run { Step(getInt("type"), getString("instruction"), optString("verbal", getString("instruction")), optInt("begin")) } })
        }, o.optStr("baseLayer"))
    }

    /** Lugares que coinciden con lo escrito, los más cercanos primero. */
    suspend fun places(q: String, lat: Double, lon: Double): List<Place> {
        // Results keep the server's order; detail and kind default to "".
        val a = request("/places?q=${enc(q)}&lat=$lat&lon=$lon").getJSONArray("places")
        return List(a.length()) { a.getJSONObject(it).run {
            Place(getString("name"), optString("detail"), getDouble("lat"), getDouble("lon"), optString("kind"))
        } }
    }

    /** Las alertas de quienes tienen a esta persona como contacto. */
    suspend fun alerts(): List<Alert> {
        val a = request("/alerts", install = true).getJSONArray("alerts")
        return List(a.length()) { a.getJSONObject(it).run {
            // lastPing and audioClips default to 0, and a missing helpers array gives an empty
            // list.
            Alert(getString("tripId"), optStr("fromName"), optStr("youAre"), getString("status"), getLong("startedAt"),
                optLong("lastPing"), optInt("audioClips"), getString("url"), optJSONArray("helpers").strings())
        } }
    }

    /** Lo que ve quien sigue un trayecto con su código. */
    suspend fun tripView(code: String): TripView = request("/trips/${enc(code)}/view").run {
        // lat, lon, remainingMin and endedAt are null when they are missing or null. remainingMin
        // is truncated toward zero, so 7.9 becomes 7, and lastPing defaults to 0.
        TripView(getString("status"), optStr("fromName"), optStr("destName"), optNum("lat"), optNum("lon"),
            optLong("lastPing"), optNum("remainingMin")?.toInt(), optNum("endedAt")?.toLong(), optJSONArray("helpers").strings())
    }
}
