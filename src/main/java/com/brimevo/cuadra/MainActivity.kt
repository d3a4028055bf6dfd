package com.brimevo.cuadra

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.lifecycleScope
import com.brimevo.cuadra.data.Feedback
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.ui.Haptics
import com.brimevo.cuadra.ui.LocalHaptics
import com.brimevo.cuadra.ui.MapScreen
import com.brimevo.cuadra.ui.Onboarding
import com.brimevo.cuadra.ui.Palette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** El arranque: permisos la primera vez, luego el mapa. Las órdenes de fuera pasan por AppIntents. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Una sola vez por proceso: cada install encadena el handler anterior.
        if (!crashHandler) { Feedback.install(this); crashHandler = true }
        // Los crashes guardados salen en segundo plano; los que fallen esperan al próximo arranque.
        lifecycleScope.launch(Dispatchers.IO) { Feedback.flush(this@MainActivity) }
        // Al recrearse (p. ej. al girar) el Intent ya se atendió: no se repite la orden.
        if (savedInstanceState == null) AppIntents.handle(intent)
        val settings = Settings(this)
        setContent {
            val view = LocalView.current
            val haptics = remember(view) { Haptics(view) }
            val colors = darkColorScheme(
                primary = Palette.mint, onPrimary = Palette.ink2, secondary = Palette.sky, background = Palette.bg,
                surface = Palette.ink2, onSurface = Palette.text, onSurfaceVariant = Palette.muted, error = Palette.coral,
            )
            MaterialTheme(colorScheme = colors) {
                CompositionLocalProvider(LocalHaptics provides haptics) {
                    if (settings.onboarded) MapScreen() else Onboarding(settings)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        AppIntents.handle(intent)
    }

    private companion object {
        var crashHandler = false
    }
}
