package com.brimevo.cuadra.data

import android.content.Context
import android.util.Log
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object BaseRisk {
    // Origen de la malla de celdas.
    const val ORIGIN_LAT = 4.65
    const val ORIGIN_LON = -74.10

    // Capa oficial lista para pintar (FeatureCollection), una por hora del día (0..23).
    private val remote = ConcurrentHashMap<Int, String>()

    // Índice celda->riesgo de la capa ACTIVA, para dar la advertencia sin tocar el mapa.
    private val remoteRisk = ConcurrentHashMap<Int, Map<String, Float>>()
    @Volatile var remoteSource: String? = null
        private set

    val isOfficial: Boolean get() = remoteSource != null
    @Volatile var generatedAt: String? = null
        private set

    // Años de datos del modelo, si la capa los trae.
    @Volatile var years: String? = null
        private set

    /** Qué tan fresco está el riesgo, ya en fecha de Bogotá (p. ej. "14 jul").
     *  null si la capa no trae fecha o no se puede leer. */
    fun updatedLabel(): String? {
        val iso = generatedAt ?: return null
        return try {
            OffsetDateTime.parse(iso)
                .atZoneSameInstant(ZoneId.of("America/Bogota"))
                .toLocalDate()
                .format(DateTimeFormatter.ofPattern("d MMM", Locale("es", "CO")))
                .replace(".", "")
        } catch (_: Throwable) { null }
    }

    // Celda -> id de la zona (aid) a la que pertenece, si la capa lo trae.
    private val cellArea = ConcurrentHashMap<String, Int>(65536)

    /** Id de la zona bajo el punto, o null si la capa no lo trae. */
    fun areaIdAt(lat: Double, lon: Double): Int? =
        cellArea[HexGrid.cellFor(lat, lon, ORIGIN_LAT, ORIGIN_LON).id]

    /** Riesgo de la celda bajo el punto para esa hora (0..23), o null si no hay dato. */
    fun riskOrNull(lat: Double, lon: Double, hour: Int): Double? =
        remoteRisk[hour]?.get(HexGrid.cellFor(lat, lon, ORIGIN_LAT, ORIGIN_LON).id)?.toDouble()

    /** Igual que riskOrNull, pero 0.0 cuando no hay dato. */
    fun riskAt(lat: Double, lon: Double, hour: Int): Double = riskOrNull(lat, lon, hour) ?: 0.0

    /** Capa de esta hora como GeoJSON, o el vacío si no la hay. */
    fun layer(hour: Int): String = remote[hour] ?: EMPTY

    /** Datos de la zona más riesgosa que la del usuario, a distancia caminable. */
    data class Nearby(val risk: Double, val distM: Double, val bearing: Float) {
        val phrase: String
            get() {
                // Rounds to the nearest 50 m with a 50 m minimum. For example, 20 gives 50, 124
                // gives 100 and 130 gives 150.
                val m = (Math.round(distM / 50.0) * 50L).toInt().coerceAtLeast(50)
                return "Zona ${RiskScale.zoneWord(risk)} a ${Navigation.fmtDist(m)} ${HexGrid.compass(bearing)}"
            }
    }

    /**
     * La celda más cercana de un nivel de riesgo mayor al del punto, dentro de maxM metros
     * y a lo sumo 5 anillos de celdas, con su distancia y rumbo.
     *
     * Se exige que sea de un nivel de riesgo MAYOR al de donde se está, para no avisar
     * de una zona igual a la actual.
     */
    fun nearestHigher(lat: Double, lon: Double, hour: Int, maxM: Double = 900.0): Nearby? {
        val g = remoteRisk[hour] ?: return null
        // Sin riesgo en la celda propia no hay con qué comparar.
        val ownRisk = riskOrNull(lat, lon, hour) ?: return null
        // Adding 1 makes the threshold the band just above the user's own. For example, a user in
        // band 1 needs band 2 or higher.
        val ownBand = RiskScale.BANDS.indexOf(RiskScale.band(ownRisk)) + 1
        // Como mínimo, la primera banda que empieza en 0.55 o más.
        val floor = RiskScale.BANDS.indexOfFirst { it.from >= RiskScale.HOT }
        // indexOfFirst gives -1 when no band starts at 0.55, and maxOf then leaves ownBand in
        // charge.
        val threshold = maxOf(ownBand, floor)
        if (threshold >= RiskScale.BANDS.size) return null   // ya está en la cima
        val own = HexGrid.cellFor(lat, lon, ORIGIN_LAT, ORIGIN_LON)
        var best: Nearby? = null
        for (c in HexGrid.disk(own, 5)) {
            val r = g[c.id] ?: continue
            if (RiskScale.BANDS.indexOf(RiskScale.band(r.toDouble())) < threshold) continue
            val (clat, clon) = HexGrid.center(c, ORIGIN_LAT, ORIGIN_LON)
            val d = HexGrid.distanceM(lat, lon, clat, clon)
            if (d > maxM) continue
            if (best == null || d < best.distM) {
                best = Nearby(r.toDouble(), d, Navigation.bearing(lat, lon, clat, clon))
            }
        }
        return best
    }

    private fun layerFile(ctx: Context, city: String) = File(ctx.filesDir, "risk-layer-$city.geojson")
    private fun labelFile(ctx: Context, city: String) = File(ctx.filesDir, "risk-layer-$city.label")

    /** Carga la última capa guardada en disco (si la hubo) para las 24 horas. Nunca descarga. */
    suspend fun loadCached(ctx: Context, city: String = "bogota"): Boolean = withContext(Dispatchers.IO) {
        // An already active layer, including a just downloaded one, is never replaced by the disk
        // copy.
        if (remoteSource != null) return@withContext true
        // Se borra el archivo de riesgo de un formato anterior.
        File(ctx.filesDir, "risk-$city.json").delete()
        val f = layerFile(ctx, city)
        val lbl = labelFile(ctx, city)
        // Both files are required because the layer is only activated together with its label.
        if (!f.exists() || !lbl.exists()) return@withContext false
        try {
            val (label, at, yrs) = readMeta(lbl.readText())
            useFlat(f.readText(), label, at, yrs)   // guarda en memoria sin volver a escribir
        } catch (e: Throwable) {
            Log.e(TAG, "saved layer unreadable", e)
            false
        }
    }

    /**
     * Descarga la capa oficial y la indexa. La deja activa para el mapa. Reporta si quedó.
     */
    suspend fun loadRemote(ctx: Context, city: String = "bogota"): Boolean = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        val snap = try { Api.risk(city, 0) } catch (e: Throwable) {
            Log.e(TAG, "download failed", e); null
        } ?: return@withContext false
        Log.i(TAG, "downloaded ${snap.geoJson.length} chars in ${System.currentTimeMillis() - t0} ms, flat=${snap.flat}")
        // Una capa única vale para todas las horas y se guarda en disco.
        if (snap.flat) {
            // The layer is indexed before it is saved, so a layer with no readable cells is never
            // written to disk.
            if (!useFlat(snap.geoJson, snap.label, snap.generatedAt, snap.years)) return@withContext false
            try { layerFile(ctx, city).writeText(snap.geoJson)
                labelFile(ctx, city).writeText(JSONObject()
                    .put("label", snap.label).put("generatedAt", snap.generatedAt ?: "")
                    .put("years", snap.years ?: "").toString()) } catch (_: Throwable) {}
            return@withContext true
        }
        // Per-hour layers are kept in memory only, so loadCached cannot restore them.
        remote[0] = snap.geoJson; remoteRisk[0] = index(snap.geoJson)
        // Las 23 restantes, una por hora. Mejor esfuerzo: si alguna falla, esa hora
        // queda sin capa.
        for (h in 1..23) {
            val extra = try { Api.risk(city, h) } catch (_: Throwable) { null }
            if (extra != null) { remote[h] = extra.geoJson; remoteRisk[h] = index(extra.geoJson) }
        }
        // The source is set only after all hours were tried, so isOfficial turns true once the
        // download finishes.
        remoteSource = snap.label
        generatedAt = snap.generatedAt
        years = snap.years
        true
    }

    // Lee la etiqueta guardada: JSON con label, generatedAt y years, o texto plano
    // que se toma entero como etiqueta.
    internal fun readMeta(text: String): Triple<String, String?, String?> {
        if (text.trimStart().startsWith("{")) {
            val o = JSONObject(text)
            // A missing label falls back to "oficial", and empty fields come back as null.
            return Triple(o.optString("label", "oficial"),
                o.optString("generatedAt").ifEmpty { null },
                o.optString("years").ifEmpty { null })
        }
        return Triple(text, null, null)
    }

    /**
     * Activa una misma capa para las 24 horas, con su etiqueta, fecha y años.
     * No escribe en disco.
     */
    internal fun useFlat(geoJson: String, label: String, at: String?, yrs: String?): Boolean {
        val idx = index(geoJson)
        // Una capa sin una sola celda legible no se activa.
        if (idx.isEmpty()) {
            Log.e(TAG, "layer has no readable cells; ignoring it")
            return false
        }
        // All 24 hours share the same string and the same index map.
        for (hour in 0 until 24) { remote[hour] = geoJson; remoteRisk[hour] = idx }
        remoteSource = label
        generatedAt = at
        years = yrs
        return true
    }

    /** Índice celda→riesgo de un GeoJSON. Extrae solo "risk" y "cell" de cada feature
     *  por escaneo (NO parsea el JSON entero, que es muy pesado en Android y cuelga). */
    internal fun index(geoJson: String): Map<String, Float> {
        val t0 = System.currentTimeMillis()
        val out = HashMap<String, Float>(65536)
        try {
            var i = 0
            while (true) {
                // The scan pairs each "risk" value with the "cell" key that follows it without
                // parsing the JSON, so it relies on "risk" being written just before "cell" in
                // each feature. The offsets 7 and 8 are the lengths of "risk": and "cell":" in the
                // text.
                val r = geoJson.indexOf("\"risk\":", i); if (r < 0) break
                val rs = r + 7
                val re = geoJson.indexOf(',', rs); if (re < 0) break
                val c = geoJson.indexOf("\"cell\":\"", re)   // va justo después de risk
                // A "cell" key more than 4 chars past the comma after the risk value belongs to
                // some other object, so this risk is dropped and the scan resumes at that comma.
                if (c < 0 || c - re > 4) { i = re; continue }   // no es el feature de esta celda
                val cs = c + 8; val ce = geoJson.indexOf('"', cs); if (ce < 0) break
                val id = geoJson.substring(cs, ce)
                // A risk that does not parse as a float is skipped, but the cell's aid is still
                // read.
                geoJson.substring(rs, re).toFloatOrNull()?.let { out[id] = it }
                // La zona a la que pertenece, si la capa la trae (hasta 7 dígitos).
                val am = ",\"aid\":"
                if (geoJson.startsWith(am, ce + 1)) {
                    var pos = ce + 1 + am.length
                    var n = 0; var digs = 0
                    // At most 7 digits are read, so n stays at or below 9,999,999 and cannot
                    // overflow an Int.
                    while (pos < geoJson.length && geoJson[pos].isDigit() && digs < 7) {
                        n = n * 10 + (geoJson[pos] - '0'); pos++; digs++
                    }
                    // cellArea is only added to here and never cleared, so a cell keeps the last
                    // aid seen for it across layers.
                    if (digs > 0) cellArea[id] = n
                }
                // Resuming at the closing quote of the id keeps the next search past this feature.
                i = ce
            }
        } catch (e: Throwable) { Log.e(TAG, "index failed after ${out.size} cells", e) }
        Log.i(TAG, "indexed ${out.size} cells (${cellArea.size} with areas) from ${geoJson.length} chars in ${System.currentTimeMillis() - t0} ms")
        return out
    }

    private const val EMPTY = """{"type":"FeatureCollection","features":[]}"""
    private const val TAG = "BaseRisk"
}
