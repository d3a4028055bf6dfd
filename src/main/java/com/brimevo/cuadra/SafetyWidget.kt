package com.brimevo.cuadra

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import androidx.compose.ui.graphics.toArgb
import com.brimevo.cuadra.data.RiskScale
import kotlin.math.roundToInt

/** Widget de la pantalla de inicio: el riesgo de ahora en el lugar que guardaste ("Guardar aquí"). */
class SafetyWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        mgr.updateAppWidget(ids, views(ctx))
    }

    companion object {
        private fun prefs(ctx: Context) = ctx.getSharedPreferences("cuadra_widget", Context.MODE_PRIVATE)

        /** Guarda el riesgo y el nombre del lugar y repinta los widgets que haya. */
        fun save(ctx: Context, risk: Double, place: String) {
            prefs(ctx).edit().putFloat("risk", risk.toFloat()).putString("place", place).apply()
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, SafetyWidget::class.java))
            if (ids.isNotEmpty()) mgr.updateAppWidget(ids, views(ctx))
        }

        private fun views(ctx: Context): RemoteViews {
            val p = prefs(ctx)
            val v = RemoteViews(ctx.packageName, R.layout.widget_safety)
            if (!p.contains("risk")) {
                v.setTextViewText(R.id.widget_place, ctx.getString(R.string.app_name))
                v.setTextViewText(R.id.widget_risk, "Guarda un lugar en la app")
                return v
            }
            val risk = p.getFloat("risk", 0f).toDouble()
            val band = RiskScale.band(risk)
            v.setTextViewText(R.id.widget_place, p.getString("place", ""))
            // Ejemplo: 0.62 → "Alto · 62/100".
            v.setTextViewText(R.id.widget_risk, "${band.word} · ${(risk * 100).roundToInt()}/100")
            v.setTextColor(R.id.widget_risk, band.text.toArgb())
            return v
        }
    }
}
