package com.brimevo.cuadra.nav

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Pistas para navegar con el celular en el bolsillo: un patrón de vibración y un tono corto por
 * cada aviso. Los giros se distinguen por el número de pulsos: 2 a la izquierda, 3 a la derecha.
 */
object Cues {
    enum class Cue(val title: String, val pattern: String, val wave: LongArray, val tone: Int) {
        LEFT("Gira a la izquierda", "2 vibraciones cortas",
            longArrayOf(0, 90, 120, 90), ToneGenerator.TONE_PROP_BEEP2),
        RIGHT("Gira a la derecha", "3 vibraciones cortas",
            longArrayOf(0, 90, 120, 90, 120, 90), ToneGenerator.TONE_PROP_BEEP2),
        HOT("Zona de riesgo alto adelante", "1 vibración larga",
            longArrayOf(0, 700), ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD),
        OFF_ROUTE("Te saliste de la ruta", "2 vibraciones largas",
            longArrayOf(0, 400, 200, 400), ToneGenerator.TONE_PROP_NACK),
        ARRIVED("Llegaste", "1 larga y 1 corta",
            longArrayOf(0, 500, 150, 120), ToneGenerator.TONE_PROP_ACK),
    }

    /** La pista de un giro según el tipo de maniobra de Valhalla; null si no es un giro. */
    fun forManeuver(stepType: Int): Cue? = when (stepType) {
        9, 10, 11, 12, 18, 20, 23 -> Cue.RIGHT
        13, 14, 15, 16, 19, 21, 24 -> Cue.LEFT
        else -> null
    }

    // Uno solo para toda la app: cada ToneGenerator toma un recurso de audio del sistema.
    private var tones: ToneGenerator? = null

    fun play(ctx: Context, cue: Cue) {
        val vib = if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        // Una pista que falla no debe cortar la navegación.
        runCatching { vib.vibrate(VibrationEffect.createWaveform(cue.wave, -1)) }
        runCatching {
            val t = tones ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { tones = it }
            t.startTone(cue.tone, cue.wave.sum().toInt())
        }
    }
}
