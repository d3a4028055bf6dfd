package com.brimevo.cuadra.data

import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONObject

/**
 * Reportes manuales y de crashes.
 *
 * Los reportes que manda la persona se envían directo. Los crashes se
 * guardan en disco y se envían más tarde con flush.
 */
object Feedback {

    /** Última pantalla que vio. Cada reporte la lleva. */
    @Volatile var screen = ""

    private fun base(kind: String) = JSONObject()
        .put("kind", kind)
        .put("screen", screen)
        .put("appVersion", "0.9 (9)")
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")

    /** Envía un reporte manual. */
    suspend fun sendReport(message: String, screen: String?, contact: String?) {
        val payload = base("report")
            .put("message", message.take(4000))
            .put("screen", screen ?: this.screen)
            .put("contact", contact ?: "")
        Api.feedback(payload)
    }

    private fun dir(ctx: Context) = File(ctx.filesDir, "crashes").apply { mkdirs() }

    /**
     * Engancha el handler de crashes: guarda el crash en disco y pasa la
     * excepción al handler anterior.
     */
    fun install(ctx: Context) {
        // The application context keeps the handler from holding on to an Activity.
        val app = ctx.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Runs on the crashing thread; runCatching keeps a failed write from hiding the original
        // exception.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                val payload = base("crash")
                    .put("message", "${ex.javaClass.name}: ${ex.message}".take(500))
                    .put("stack", ex.stackTraceToString().take(12000))
                    .put("thread", thread.name)
                    .put("at", System.currentTimeMillis())
                File(dir(app), "${System.currentTimeMillis()}.json").writeText(payload.toString())
            }
            // Always called, even if saving failed, so the previous crash handling still runs.
            previous?.uncaughtException(thread, ex)
        }
    }

    /** Envía hasta 10 crashes guardados y borra los que se enviaron. */
    suspend fun flush(ctx: Context) {
        val files = dir(ctx).listFiles() ?: return
        // Names are millisecond timestamps, so this sends the oldest ten first. The rest wait for
        // a later flush.
        for (file in files.sortedBy { it.name }.take(10)) {
            val sent = runCatching { Api.feedback(JSONObject(file.readText())) }.isSuccess
            // Files that failed to send stay on disk and are retried on the next flush.
            if (sent) file.delete()
        }
    }
}
