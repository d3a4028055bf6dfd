package com.brimevo.cuadra.nav

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * La voz de la navegación: TextToSpeech en español de Colombia. El modo (Settings.voiceMode)
 * decide si habla: "earbuds" solo con audífonos conectados, "speaker" siempre, "off" nunca.
 */
class VoiceGuide(ctx: Context) : TextToSpeech.OnInitListener {
    private val app = ctx.applicationContext
    private var ready = false
    // Lo dicho antes de que el motor esté listo sale apenas arranca.
    private val pending = mutableListOf<Pair<String, Boolean>>()
    private val tts = TextToSpeech(app, this)
    private var n = 0

    @Synchronized
    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        tts.language = Locale("es", "CO")
        ready = true
        pending.forEach { (text, priority) -> speak(text, priority) }
        pending.clear()
    }

    /** priority corta lo que se esté diciendo (desvíos, chequeos); si no, va a la cola. */
    @Synchronized
    fun say(text: String, mode: String, priority: Boolean = false) {
        if (!audible(mode)) return
        if (ready) speak(text, priority)
        else {
            if (priority) pending.clear()
            pending += text to priority
        }
    }

    private fun speak(text: String, priority: Boolean) {
        tts.speak(text, if (priority) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "guia${n++}")
    }

    private fun audible(mode: String) = when (mode) {
        "off" -> false
        "speaker" -> true
        else -> headphones()
    }

    // Audífonos con cable, USB, audífonos médicos o Bluetooth; el parlante del celular no cuenta.
    private fun headphones(): Boolean =
        app.getSystemService(AudioManager::class.java).getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_HEARING_AID,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            )
        }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
