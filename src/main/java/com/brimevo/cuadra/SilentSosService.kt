package com.brimevo.cuadra

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.brimevo.cuadra.data.Settings as AppSettings

/**
 * SOS con el botón de volumen, sin sacar el celular: volumen arriba 3 s dispara el SOS,
 * volumen abajo 3 s quita la pantalla negra.
 */
class SilentSosService : AccessibilityService() {
    private val handler = Handler(Looper.getMainLooper())
    private val fire = Runnable { SilentSos.trigger(this, "volumen") }
    private val lift = Runnable { FakeOff.hide(this) }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val held = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> if (AppSettings(this).silentSos) fire else null
            KeyEvent.KEYCODE_VOLUME_DOWN -> if (FakeOff.showing) lift else null
            else -> null
        } ?: return false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) handler.postDelayed(held, HOLD_MS)
            KeyEvent.ACTION_UP -> handler.removeCallbacks(held)
        }
        // La tecla sigue su curso: el volumen cambia como siempre.
        return false
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() { handler.removeCallbacksAndMessages(null) }

    companion object {
        const val HOLD_MS = 3000L

        fun isEnabled(ctx: Context): Boolean {
            val me = ComponentName(ctx, SilentSosService::class.java).flattenToString()
            val on = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            return on.split(':').any { it.equals(me, ignoreCase = true) }
        }
    }
}
