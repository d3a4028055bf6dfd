package com.brimevo.cuadra.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.Report
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the sheet, sends the vote and, on success, refreshes the reports and grants the reward.
private fun castVote(
    scope: CoroutineScope,
    selected: MutableState<Report?>,
    store: ReportStore,
    r: Report,
    game: Gamification,
    reportsVersion: MutableIntState,
    calm: Boolean,
    xpVersion: MutableIntState,
    xpFloat: MutableState<String>,
    toasts: SnapshotStateList<Pair<String, Color>>,
    levelUp: MutableState<Gamification.Level>,
    burstColor: MutableState<Color>,
    burst: Animatable<Float, AnimationVector1D>,
    saw: Boolean
) {
    // The sheet closes before the request starts, so it stays closed whether the vote succeeds or
    // fails.
    selected.value = null
    scope.launch {
        store.vote(r.id, saw)
            .onSuccess {
                // Bumping the version is the only signal here that the reports changed; it happens
                // only on success.
                reportsVersion.intValue = reportsVersion.intValue + 1
                // game.onVote() runs only after the store accepts the vote, so a failed vote
                // grants no XP and no level progress.
                applyReward(calm, xpVersion, xpFloat, scope, toasts, levelUp, game.onVote())
                if (saw) {
                    // Only a "saw" vote fires the burst; a denial still earns the reward but shows
                    // no burst.
                    fireBurst(calm, scope, burstColor, burst, Palette.mint)
                }
            }
            .onFailure { e ->
                showToast(toasts, e.message ?: "No se pudo votar", Palette.coral)
            }
    }
}

private fun dismissSelected(selected: MutableState<Report?>) {
    selected.value = null
}

@Composable
private fun ReportSheetTitle(report: Report) {
    Text(report.type.emoji + " " + report.type.label, fontWeight = FontWeight.Black)
}

@Composable
private fun ReportSheetBody(report: Report, mine: Boolean, now: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pill(Words.ago(report.createdAt, now), Palette.sky)
            Pill(Words.expiresIn(report.expiresAt, now), Palette.amber)
        }
        Text(
            "Confirmaciones " + report.corroborations + " \u00b7 No vieron nada " + report.denials,
            color = Palette.muted,
            fontSize = 12.sp
        )
        // Coarse types show block-level positions, so the sheet says why the pin looks imprecise.
        if (report.type.coarse) {
            Text(
                "Ubicaci\u00f3n aproximada, a nivel de cuadra, por dise\u00f1o.",
                color = Palette.muted,
                fontSize = 12.sp
            )
        }
        // Only other people can confirm a report.
        if (!mine) {
            Spacer(Modifier.height(4.dp))
            Text(
                "\u00bfViste algo por aqu\u00ed?  +10 XP",
                color = Palette.text,
                fontWeight = FontWeight.Bold
            )
        } else {
            Text(
                "Tu reporte. Solo otras personas pueden confirmarlo.",
                color = Palette.muted,
                fontSize = 12.sp
            )
        }
    }
}
