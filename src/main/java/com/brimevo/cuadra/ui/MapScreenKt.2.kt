package com.brimevo.cuadra.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.Gamification

/**
 * Lower panel of the map: progress ring, place line with the live counter,
 * the hour timeline and the status captions of the official risk map.
 */
@Composable
internal fun AnimatedVisibilityScope.BottomPanel(
    gamification: Gamification,
    hasOfficialData: Boolean,
    liveReports: List<Any>,
    ringKey: MutableIntState,
    area: Areas.Area?,
    shownHour: Int,
    previewHour: MutableIntState,
    hasLiveData: Boolean,
    hours: List<Any>,
    currentHour: Int,
    officialMapReady: MutableState<Boolean>,
    loadingMap: MutableState<Boolean>,
    onRingClick: () -> Unit,
    ringSemantics: SemanticsPropertyReceiver.() -> Unit,
    ringContent: @Composable () -> Unit,
    onPlaceClick: () -> Unit,
    modeTransition: AnimatedContentTransitionScope<String>.() -> ContentTransform,
    modeContent: @Composable AnimatedContentScope.(String) -> Unit,
    onLiveCounterClick: () -> Unit,
    previewBadge: @Composable AnimatedVisibilityScope.() -> Unit,
    onSelectHour: (Int) -> Unit,
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Remembered outside the key block so the interaction source survives ring restarts;
            // the same source drives both the press scale and the click, with the default ripple
            // turned off.
            val ringInteraction = rememberInteraction()
            // Changing ringKey drops the ring's remembered state and builds it afresh, so bumping
            // the key restarts the ring from scratch.
            key(ringKey.intValue) {
                XpRing(
                    gamification.progress,
                    Modifier
                        .size(50.dp)
                        .pressScale(ringInteraction)
                        .clickable(interactionSource = ringInteraction, indication = null, onClick = onRingClick)
                        .semantics(properties = ringSemantics),
                ) {
                    ringContent()
                }
            }
            Spacer(modifier = Modifier.width(10.dp))

            val placeInteraction = rememberInteraction()
            // Takes all width left between the ring and the counter; taps do nothing until the
            // area has official data.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        interactionSource = placeInteraction,
                        indication = null,
                        enabled = hasOfficialData,
                        onClick = onPlaceClick,
                    ),
            ) {
                // Only a municipio puts its own name in the headline; barrio, localidad or no area
                // keep "Bogotá" here and show the detail in the line below.
                Text(
                    text = if (area != null && area.kind == "municipio") area.name else "Bogotá",
                    color = Palette.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 24.sp,
                    maxLines = 1,
                )
                // A var because a preview overrides it below.
                var modeLabel = if (area != null && area.kind == "barrio") {
                    "${area.name} · ${area.locality}"
                } else if (area != null && area.kind == "localidad") {
                    "Localidad de ${area.name}"
                } else {
                    "Riesgo aquí"
                }
                // A negative previewHour means no preview; any hour at or above zero replaces the
                // area label, e.g. shownHour 7 gives "Vista previa · 07:00".
                if (previewHour.intValue >= 0) {
                    modeLabel = "Vista previa · %02d:00".format(shownHour)
                }
                // The transition runs only when the label text actually changes, not on every
                // recomposition.
                AnimatedContent(
                    targetState = modeLabel,
                    transitionSpec = modeTransition,
                    label = "mode",
                    content = modeContent,
                )
            }
            // Shows the number of live reports, 0 for an empty list.
            LiveCounter(liveReports.size, onLiveCounterClick)
        }

        Spacer(modifier = Modifier.height(10.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .glass()
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Tu día aquí",
                    color = Palette.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = when {
                        // Ready is checked first, so "oficial" wins even while the loading flag is
                        // still true.
                        officialMapReady.value -> "oficial"
                        loadingMap.value -> "cargando"
                        else -> "sin mapa"
                    },
                    modifier = Modifier
                        .clip(CircleShape)
                        .background((if (officialMapReady.value) Palette.mint else Palette.amber).copy(alpha = 0.14f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (officialMapReady.value) Palette.mint else Palette.amber,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.weight(1f))
                AnimatedVisibility(
                    visible = previewHour.intValue >= 0,
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut() + scaleOut(),
                    content = previewBadge,
                )
            }

            Timeline(hours, currentHour, previewHour.intValue, onSelectHour, Modifier, !hasLiveData)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // SpaceBetween pins "00" and "23" to the edges and spreads the other labels evenly
                // between them.
                for (label in listOf("00", "06", "12", "18", "23")) {
                    Text(label, color = Palette.muted, fontSize = 10.sp)
                }
            }

            Text(
                text = when {
                    // Captions are checked in order: map status, then official data for this area,
                    // then live data; the source line shows only when all three are present.
                    !officialMapReady.value -> if (loadingMap.value) {
                        "Descargando el mapa de riesgo oficial…"
                    } else {
                        "Sin mapa de riesgo: no hay conexión con el servidor"
                    }
                    !hasOfficialData -> "Aquí todavía no tenemos datos oficiales."
                    !hasLiveData -> "Parece que todavía no hay suficientes datos en vivo para mostrar cómo cambia por hora."
                    else -> "Capa base: " + BaseRisk.remoteSource
                },
                modifier = Modifier.padding(top = 4.dp),
                color = if (officialMapReady.value) Palette.muted else Palette.amber,
                fontSize = 10.sp,
                lineHeight = 13.sp,
            )

            // Years and update date are shown only once the official map is ready.
            if (officialMapReady.value) {
                val years = BaseRisk.years
                val updated = BaseRisk.updatedLabel()
                // Missing parts are dropped; if both are null the string is empty and no line is
                // drawn. With only the date, the capital fix gives "Mapa actualizado el …".
                val sources = listOfNotNull(
                    years?.let { "Datos oficiales $it" },
                    updated?.let { "mapa actualizado el $it" },
                ).joinToString(" · ")
                if (sources.isNotEmpty()) {
                    Text(
                        text = sources.replaceFirstChar { it.uppercase() },
                        modifier = Modifier.padding(top = 2.dp),
                        color = Palette.muted.copy(alpha = 0.8f),
                        fontSize = 9.sp,
                    )
                }
            }
        }
    }
}
