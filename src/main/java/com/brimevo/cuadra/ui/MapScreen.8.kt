package com.brimevo.cuadra.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import com.brimevo.cuadra.AppIntents
import com.brimevo.cuadra.MainActivity
import com.brimevo.cuadra.R
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Report
import com.brimevo.cuadra.data.ReportType

@Composable
private fun LocateChip(hasPermission: Boolean, hasFix: Boolean, nearUser: Boolean, deniedForever: Boolean,
                       onLocate: () -> Unit, onRecenter: () -> Unit) {
    // 0 = hidden, 1 = ask for location, 2 = recenter on the user
    val mode = when { !hasPermission -> 1; !hasFix || nearUser -> 0; else -> 2 }
    AnimatedVisibility(visible = mode != 0, enter = fadeIn() + scaleIn(initialScale = 0.8f),
        exit = fadeOut() + scaleOut(targetScale = 0.8f)) {
        val interaction = rememberInteraction()
        // The shared interaction drives pressScale, and indication is null, so the press shows as
        // a shrink to 94% rather than a ripple.
        Row(
            modifier = Modifier.pressScale(interaction, 0.94f).glass(CircleShape, lift = true)
                .clickable(interactionSource = interaction, indication = null) { if (mode == 1) onLocate() else onRecenter() }
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (mode == 1) "📍" else "◎", color = Palette.sky, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(8.dp))
            Text(
                when { mode == 1 && deniedForever -> "Activa tu ubicación en Ajustes"; mode == 1 -> "Activar mi ubicación"; else -> "Volver a mi ubicación" },
                color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun LiveCounter(count: Int, onClick: () -> Unit) {
    val interaction = rememberInteraction()
    Row(
        modifier = Modifier.pressScale(interaction, 0.94f).glass(CircleShape).clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp).semantics {
                contentDescription = if (count > 0) "Actualizado ahora: $count personas cuidándose contigo. Toca para ver tu status" else "Actualizado ahora. Toca para ver tu status"
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With zero people the dot dims to 0.35 instead of vanishing.
        val pulse = animateFloatAsState(if (count > 0) 1f else 0.35f, label = "dot").value
        Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.coral).alpha(pulse))
        Spacer(Modifier.width(7.dp))
        // Above 99 the count shows "99+". The new value slides in from below while the old one
        // slides out upward.
        AnimatedContent(count, transitionSpec = { (slideInVertically(tween(320)) { it } + fadeIn(tween(220))) togetherWith (slideOutVertically(tween(320)) { -it } + fadeOut(tween(220))) }, label = "cnt") { c -> Text(if (c > 99) "99+" else "$c", color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(4.dp))
        Text("en vivo", color = Palette.muted, fontSize = 11.sp)
    }
}

private fun notifyNearby(context: Context, report: Report, distanceM: Int) {
    val nm = context.getSystemService(NotificationManager::class.java)
    // Creating an existing channel again is harmless, but once created, its importance and
    // vibration no longer change from here.
    val channel = NotificationChannel("nearby", "Reportes cerca de ti", NotificationManager.IMPORTANCE_HIGH)
    channel.enableVibration(true)
    nm.createNotificationChannel(channel)

    val pi = PendingIntent.getActivity(
        context,
        (report.id.hashCode() and 0xFF) + 8,
        AppIntents.open(context, "com.brimevo.cuadra.action.SHOW")
            .putExtra("lat", report.lat)
            .putExtra("lon", report.lon),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, "nearby")
        .setSmallIcon(R.drawable.ic_stat_shield)
        .setContentTitle("${report.type.emoji} ${report.type.label} a $distanceM m")
        .setContentText(
            if (report.type === ReportType.TESTIGO) "Un testigo acaba de reportarlo. Cambia de acera o de ruta."
            else "Reportado hace un momento. Mantente atento."
        )
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .addAction(0, "Ver en el mapa", pi)
        .build()
    // Ids run from 80 to 1103, so they never equal 71. A repeat of the same report replaces its
    // earlier notification. For example, hash 0x1234 gives 0x234 + 80 = 644.
    nm.notify((report.id.hashCode() and 0x3FF) + 80, notification)
}

private fun notifyContactAlert(context: Context, alert: Api.Alert) {
    val nm = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel("contact_alert", "Emergencias de contactos", NotificationManager.IMPORTANCE_HIGH).apply {
        enableVibration(true)
    }
    nm.createNotificationChannel(channel)

    // There are no extras here, so the fixed code 7 never mixes data between alerts.
    val pi = PendingIntent.getActivity(
        context,
        7,
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, "contact_alert")
        .setSmallIcon(R.drawable.ic_stat_shield)
        .setContentTitle("🚨 ${alert.fromName ?: "Un contacto"} pidió ayuda")
        .setContentText("Abre para ver su ubicación en vivo y llamar al 123.")
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setFullScreenIntent(pi, true)
        .build()
    // The id is fixed, so a newer contact alert replaces the previous one rather than stacking.
    nm.notify(71, notification)
}
