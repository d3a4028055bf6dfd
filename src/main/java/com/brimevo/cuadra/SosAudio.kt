/*
 * While an SOS session is active, this records the microphone in chunks of up to 20 seconds into
 * the app cache and uploads each one to the session's current trip. The loop stops after 60
 * successful uploads. It pauses and polls while the phone is in a call or a communication session.
 * Progress and problems are reported through SosSession under the "audio" key.
 */
package com.brimevo.cuadra

import android.content.Context
import android.util.Log
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.SosSession
import kotlinx.coroutines.delay

/**
 * Rolling audio evidence. While SOS is active, MediaRecorder captures short 22 kHz
 * AAC/M4A chunks and uploads them to the current trip. It pauses whenever a call is in progress.
 */
object SosAudio {

    /** Length of one chunk (~20 s). */
    const val CHUNK_MS = 20_000L
    /** Maximum number of uploaded chunks per session. */
    const val MAX_CHUNKS = 60 // ~20 minutes of audio

    /**
     * Meant to run as a long-lived coroutine, it returns only when the permission check fails, the
     * session ends or MAX_CHUNKS uploads have succeeded.
     */
    suspend fun loop(ctx: Context) {
        val permission = androidx.core.content.ContextCompat.checkSelfPermission(
            ctx, android.Manifest.permission.RECORD_AUDIO,
        )
        // Without the microphone permission, a warning is recorded and no recording is attempted.
        if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            SosSession.set(
                "audio",
                SosSession.Mark.WARN,
                "No se puede grabar: falta permiso de micrófono",
            )
            return
        }
        val audioManager = ctx.getSystemService(android.media.AudioManager::class.java)
        val dir = java.io.File(ctx.cacheDir, "sos_audio").apply { mkdirs() }
        var chunk = 0
        var wasInCall = false

        // The chunk counter advances only on a successful upload, so discarded or failed chunks do
        // not use up the MAX_CHUNKS budget.
        while (SosSession.active && chunk < MAX_CHUNKS) {
            val trip = SosSession.trip
            val inCallNow = audioManager.mode == android.media.AudioManager.MODE_IN_CALL ||
                audioManager.mode == android.media.AudioManager.MODE_IN_COMMUNICATION
            if (inCallNow) {
                // The pause status is set only on entering a call, not on every 3-second poll.
                if (!wasInCall) {
                    SosSession.set(
                        "audio",
                        SosSession.Mark.OK,
                        "Audio en pausa mientras hablas con el 123",
                    )
                    wasInCall = true
                }
                delay(3_000)
                continue
            }
            wasInCall = false

            val file = java.io.File(dir, "chunk_$chunk.m4a")
            // API 31 and later use the Context constructor; older versions use the deprecated
            // no-argument one.
            val recorder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                android.media.MediaRecorder(ctx)
            } else {
                @Suppress("DEPRECATION")
                android.media.MediaRecorder()
            }
            try {
                recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                recorder.setAudioEncodingBitRate(48_000)
                recorder.setAudioSamplingRate(22_050)
                recorder.setOutputFile(file.absolutePath)
                recorder.prepare()
                recorder.start()

                showRecordingStatus(chunk)

                var elapsed = 0L
                // The session and call state are checked every 500 ms, so a full chunk takes 40
                // ticks and a call cuts a chunk short by at most about half a second.
                while (elapsed < CHUNK_MS && SosSession.active) {
                    // If a call starts mid-chunk, end the chunk early.
                    if (audioManager.mode == android.media.AudioManager.MODE_IN_CALL ||
                        audioManager.mode == android.media.AudioManager.MODE_IN_COMMUNICATION) break
                    delay(500)
                    elapsed += 500
                }
                // If stop throws, the error is swallowed, and the size check below decides whether
                // the file is kept.
                runCatching { recorder.stop() }
            } catch (e: Exception) {
                Log.w("SilentSos", "audio chunk failed: ${e.message}")
                delay(5_000)
                // The finally block still releases the recorder before the loop restarts after the
                // 5-second back-off.
                continue
            } finally {
                runCatching { recorder.release() }
            }

            // A file of 1000 bytes or less, or a session with no trip yet, is dropped. The trip is
            // the one read before recording started.
            if (file.length() > 1000 && trip != null) {
                val sent = runCatching { Api.uploadAudio(trip, chunk, file.readBytes()) }
                if (sent.isSuccess) {
                    chunk++
                    file.delete()
                    showRecordingStatus(chunk)
                } else {
                    // The index and file name stay the same, so the next pass records over this
                    // chunk and retries it.
                    Log.w("SilentSos", "audio upload failed: ${sent.exceptionOrNull()?.message}")
                    delay(5_000)
                }
            } else {
                // No content or no link yet — discard and try again next chunk.
                file.delete()
            }
        }
    }

    private fun showRecordingStatus(chunksSent: Int) {
        // The count selects the singular or plural, for example 1 gives "1 trozo" and 3 gives "3
        // trozos".
        val detail = if (chunksSent == 0) {
            "Grabando audio como evidencia"
        } else {
            "Grabando audio · $chunksSent trozo${if (chunksSent == 1) "" else "s"} en tu enlace"
        }
        SosSession.set("audio", SosSession.Mark.OK, detail)
    }
}
