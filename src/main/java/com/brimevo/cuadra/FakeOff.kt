package com.brimevo.cuadra

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

/** Pantalla negra encima de todo: el celular parece apagado. Cinco toques la quitan. */
object FakeOff {
    private var view: View? = null
    @Volatile var showing = false
        private set

    fun canShow(ctx: Context) = Settings.canDrawOverlays(ctx)

    fun show(ctx: Context) {
        if (view != null || !canShow(ctx)) return
        val app = ctx.applicationContext
        var taps = 0
        var first = 0L
        val v = View(app).apply {
            setBackgroundColor(Color.BLACK)
            setOnTouchListener { _, e ->
                if (e.action == MotionEvent.ACTION_DOWN) {
                    // Cinco toques en menos de 3 s.
                    if (e.eventTime - first > 3000) { first = e.eventTime; taps = 0 }
                    if (++taps >= 5) hide(app)
                }
                true
            }
        }
        app.getSystemService(WindowManager::class.java).addView(v, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.OPAQUE,
        ).apply { screenBrightness = 0f })
        view = v
        showing = true
    }

    fun hide(ctx: Context) {
        view?.let { ctx.applicationContext.getSystemService(WindowManager::class.java).removeView(it) }
        view = null
        showing = false
    }
}
