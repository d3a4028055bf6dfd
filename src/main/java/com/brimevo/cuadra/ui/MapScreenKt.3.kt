package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng

@Composable
private fun NowButton(selectedIndex: MutableIntState, visible: AnimatedVisibilityScope) {
    // -1 is the "now" selection. AnimatedLine shows any negative index in mint and any hour in
    // amber.
    SmallPillButton("Ahora", Palette.mint) { selectedIndex.intValue = -1 }
}

@Composable
private fun LevelEmoji(gamification: Gamification) {
    Text(gamification.level.emoji, fontSize = 22.sp)
}

@Composable
private fun AnimatedLine(
    selectedIndex: MutableIntState,
    scope: AnimatedContentScope,
    line: String,
) {
    Text(
        line,
        color = if (selectedIndex.intValue < 0) Palette.mint else Palette.amber,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

private fun setProfileSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "Perfil y ajustes"
}

/** Toast summarising the live reports within 2 km. */
private fun showNearbyToast(
    nearby: List<*>,
    toastQueue: SnapshotStateList<Pair<String, Color>>,
) {
    // An empty list gets its own message rather than a zero count.
    val msg = if (nearby.isEmpty()) {
        "Nada reportado a menos de 2 km en las últimas horas."
    } else {
        "${Words.count(nearby.size, "reporte", "reportes")} en vivo a menos de 2 km." +
            " Toca un punto para verlo."
    }
    showToast(toastQueue, msg, Palette.sky)
}

private fun updateZone(
    target: LatLng,
    report: ReportStore,
    currentZone: MutableState<ZoneInfo?>,
) {
    setZone(currentZone, zoneAt(report, target.latitude, target.longitude))
}

/**
 * Both fades run at the same time, so the old content fades out while the new one fades in.
 */
private fun fadeTransition(ctx: AnimatedContentTransitionScope<*>): ContentTransform =
    fadeIn() togetherWith fadeOut()

private fun resetAndOpenSheet(selectedIndex: MutableIntState, sheetOpen: MutableState<Boolean>) {
    // The sheet always opens on index 0, whatever hour was selected before.
    selectedIndex.intValue = 0
    sheetOpen.value = true
}

@Composable
private fun CountBanner(liveCount: MutableState<String?>, visible: AnimatedVisibilityScope) {
    Text(
        liveCount.value.orEmpty(),
        modifier = Modifier.glass(CircleShape, true).padding(horizontal = 18.dp, vertical = 8.dp),
        color = Palette.mint,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
    )
}

/** Undo bar: a dot in the report type's colour, the message and a "Deshacer" action. */
@Composable
private fun UndoBar(
    lastUndoable: Array<Undoable?>,
    scope: CoroutineScope,
    report: ReportStore,
    gamification: Gamification,
    haptics: Haptics,
    undoable: MutableState<Undoable?>,
    selectedIndex: MutableIntState,
    votes: MutableIntState,
    toastQueue: SnapshotStateList<Pair<String, Color>>,
    visible: AnimatedVisibilityScope,
) {
    val entry = lastUndoable[0]
    val color =
        if (entry != null) Color(android.graphics.Color.parseColor(entry.type.color))
        else Palette.mint
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(18.dp), true)
            .padding(start = 16.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(10.dp))
        Text(
            entry?.message.orEmpty(),
            modifier = Modifier.weight(1f),
            color = Palette.text,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        val source = rememberInteraction()
        Text(
            "Deshacer",
            modifier = Modifier
                .pressScale(source, 0.94f)
                .clip(CircleShape)
                .clickable(interactionSource = source, indication = null) {
                    // With no pending entry the tap does nothing, so undoReport never gets a null.
                    if (entry == null) return@clickable
                    // The entry was captured at composition, so clearing undoable here hides the
                    // bar without changing what undoReport receives. The undo itself runs later in
                    // the coroutine.
                    undoable.value = null
                    scope.launch {
                        undoReport(
                            entry,
                            report,
                            gamification,
                            haptics,
                            undoable,
                            selectedIndex,
                            votes,
                            toastQueue,
                        )
                    }
                }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            color = Palette.sky,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Integer division truncates toward zero: 7 gives 3 and -7 gives -3.
 */
private fun halve(value: Int) = value / 2

/** Selection haptic when the hour changes. */
private fun onIndexChange(
    selectedIndex: MutableIntState,
    haptics: Haptics,
    value: Int,
) {
    // Buzz only on a real change, so setting the same hour again stays silent. The index is still
    // written either way.
    if (value != currentIndex(selectedIndex)) {
        buzz(haptics, HapticFeedbackType.TextHandleMove)
    }
    setIndex(selectedIndex, value)
}
