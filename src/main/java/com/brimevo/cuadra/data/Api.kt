package com.brimevo.cuadra.data

import android.os.Build
import com.brimevo.cuadra.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val V = "0.9 (9)"

object Api {
    val base get() = BuildConfig.API_BASE_URL
    var token: String? = null
    var installId: String = ""

    /** GET de texto. Acepta gzip y solo descomprime cuando el servidor responde
     *  con Content-Encoding gzip. */
    suspend fun getText(path: String): String = withContext(Dispatchers.IO) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Accept-Encoding", "gzip")
        val code = c.responseCode
        // The error stream can be null when the server sends no body, so the status code is still
        // raised as an ApiException.
        val raw = (if (code < 400) c.inputStream else c.errorStream) ?: throw ApiException(code, "Sin respuesta")
        // Accept-Encoding is set by hand, so the connection does not unzip for us; only a gzip
        // Content-Encoding is decompressed.
        val body = (if (c.contentEncoding == "gzip") GZIPInputStream(raw) else raw)
            .bufferedReader().readText()
        // A body that is not JSON, or has no "error" field, gives "Error <code>", for example
        // "Error 404".
        if (code >= 400) throw ApiException(code, runCatching { JSONObject(body).optString("error") }.getOrNull().orEmpty().ifEmpty { "Error $code" })
        body
    }

    /** install=true añade las cabeceras de instalación: id de instalación, versión
     *  de la app y versión de Android. */
    suspend fun request(path: String, method: String = "GET", install: Boolean = false, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.setRequestProperty("Accept", "application/json")
        c.setRequestProperty("Accept-Encoding", "gzip")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Install headers are skipped while installId is still empty, even if install is true.
        if (install && installId.isNotEmpty()) {
            c.setRequestProperty("X-Install-Id", installId)
            c.setRequestProperty("X-App-Version", V)
            c.setRequestProperty("X-Android", Build.VERSION.RELEASE ?: "")
        }
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The body must be written before responseCode, because reading the code sends the
            // request.
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        val raw = (if (code < 400) c.inputStream else c.errorStream) ?: throw ApiException(code, "Sin respuesta")
        // Decodificar a string y entonces parsear: así un cuerpo que no es JSON
        // nunca aflora como un JSONException críptico, sino como un mensaje legible
        // con el código de estado.
        val raw1 = (if (c.contentEncoding == "gzip") GZIPInputStream(raw) else raw)
            .bufferedReader().readText()
        // A non-JSON reply becomes {"error": first 200 chars}, so a 2xx reply that is not JSON
        // returns that object instead of throwing.
        val json = runCatching { JSONObject(raw1) }.getOrElse { JSONObject().put("error", raw1.take(200)) }
        if (code >= 400) throw ApiException(code, json.optString("error", "Error $code"))
        json
    }

    /** Sube el cuerpo crudo del audio como audio/mp4, sin JSON ni base64: el cuerpo
     *  es el fichero. Devuelve el campo `clips` de la respuesta. */
    suspend fun uploadAudio(t: Trip, n: Int, bytes: ByteArray): Int = withContext(Dispatchers.IO) {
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
        // No gzip is requested here, so the reply is read as plain text; a null stream reads as
        // "".
        val txt = (if (code < 400) c.inputStream else c.errorStream)
            ?.bufferedReader()?.readText().orEmpty()
        if (code >= 400) throw ApiException(code, runCatching { JSONObject(txt).optString("error") }.getOrDefault(txt))
        // A missing `clips` field gives 0; a success body that is not JSON throws.
        JSONObject(txt).optInt("clips")
    }
}
