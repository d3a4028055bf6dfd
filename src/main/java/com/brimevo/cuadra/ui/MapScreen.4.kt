package com.brimevo.cuadra.ui

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.RiskScale
import com.brimevo.cuadra.data.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

// ---------- Toast flotante ----------

@Composable
private fun ToastRow(text: Pair<String, Color>?, accent: Color, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = glass(modifier, shape, true)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot takes the toast's own colour and falls back to the accent when the toast is null
        // or carries no colour, so the row always shows a dot.
        Box(Modifier.size(8.dp).clip(CircleShape).background(text?.second ?: accent))
        Spacer(Modifier.width(10.dp))
        // A null toast maps to an empty string, so clearing the toast animates the text out rather
        // than removing the row.
        AnimatedContent(
            targetState = text?.first ?: "",
            transitionSpec = { toastTransition() },
            label = "toast",
        ) { msg -> Text(msg, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
    }
}

/**
 * Both fades run at once. The outgoing text fades in 150 ms and the incoming in 220 ms, so the old
 * message is gone before the new one is fully shown.
 */
private fun AnimatedContentTransitionScope<String>.toastTransition() =
    fadeIn(tween(220)) togetherWith fadeOut(tween(150))

private fun onReportClick(
    canReport: MutableState<Boolean>,
    reports: ReportStore,
    toast: MutableState<String?>,
    actionAfterLogin: MutableState<(() -> Unit)?>,
) {
    // The lambda is the only path here that sets canReport. needVerified decides whether and when
    // it runs, and it receives actionAfterLogin.
    needVerified(
        reports,
        toast,
        actionAfterLogin,
        "Para reportar pedimos un correo verificado (nunca la cédula). Así frenamos bots y trolls.",
    ) { canReport.value = true }
}

private fun startNavigationClick(
    focus: FocusManager,
    context: Context,
    locationPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    settings: Settings,
    scope: CoroutineScope,
    navActive: MutableState<Boolean>,
    navIndex: MutableIntState,
    mute: MutableState<Boolean>,
    haptics: Haptics,
    followUser: MutableState<Boolean>,
    trip: MutableState<Boolean>,
    relocate: MutableState<Boolean>,
    routePoints: SnapshotStateList<LatLng>,
) {
    startNavigation(
        focus,
        context,
        locationPermLauncher,
        settings,
        scope,
        navActive,
        navIndex,
        mute,
        haptics,
        followUser,
        trip,
        relocate,
        routePoints,
    )
}

private fun endNavigationClick(
    context: Context,
    focus: FocusManager,
    navActive: MutableState<Boolean>,
    routePoints: MutableState<Location?>,
    mapRef: MutableState<MapLibreMap?>,
    targetName: MutableState<String?>,
    cameraInit: MutableState<Boolean>,
    morePanel: MutableState<Boolean>,
    search: MutableState<String>,
    suggestions: MutableState<List<GeocodeResult>>,
    geocodeJob: MutableState<Job?>,
) {
    endNavigation(
        context,
        focus,
        navActive,
        routePoints,
        mapRef,
        targetName,
        cameraInit,
        morePanel,
        search,
        suggestions,
        geocodeJob,
    )
}

private fun clearRouteAndFrame(
    focus: FocusManager,
    routeActive: MutableState<Boolean>,
    routePoints: MutableState<Location>,
    mapRef: MutableState<Boolean>,
    cameraInit: MutableState<MapLibreMap>,
    search: MutableState<String>,
    suggestions: MutableState<List<GeocodeResult>>,
    userLoc: MutableState<Location>,
    followUser: MutableState<Boolean>,
    mapState: MutableState<MapLibreMap>,
) {
    clearRoute(
        focus,
        routeActive,
        routePoints,
        mapRef,
        cameraInit,
        search,
        suggestions,
    )
    // The camera is reframed only after clearRoute has reset the route and search state.
    afterTripCamera(userLoc, followUser, mapState)
}

private fun expandRiskPanel(
    haptics: Haptics,
    riskExpanded: MutableState<Boolean>,
) {
    // The haptic fires before the panel state changes, so feedback comes even if the expansion is
    // recomposed later.
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    riskExpanded.value = true
}

private fun triggerSosButton(
    context: Context,
    haptics: Haptics,
    sos: State<NavSession.Session>,
    scope: CoroutineScope,
    myLocation: State<Location?>,
) {
    // All three SOS entry points pass the same "boton" source, so they cannot be told apart
    // downstream.
    sosNow(context, haptics, sos, scope, myLocation, "boton")
}

private fun resetAndShowTrip(
    tripIndex: MutableIntState,
    showTripSheet: MutableState<Boolean>,
) {
    // The index is set to 1 before the sheet is shown, so the sheet always opens on that index
    // rather than the last one used.
    tripIndex.intValue = 1
    showTripSheet.value = true
}

private fun requestLocation(
    locationPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    followUser: MutableState<Boolean>,
    context: Context,
) {
    askLocation(locationPermLauncher, followUser, context)
}

private fun toggleAnnounce(
    settings: Settings,
    haptics: Haptics,
    on: Boolean,
) {
    settings.setAnnounceTrips(on)
    buzz(haptics, HapticFeedbackType.TextHandleMove)
}

private fun openLocationSheet(
    haptics: Haptics,
    showPlacePicker: MutableState<Boolean>,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    showPlacePicker.value = true
}

private fun clearSearchAndFrame(
    search: MutableState<String?>,
    userLoc: MutableState<Location>,
    followUser: MutableState<Boolean>,
    cameraInit: MutableState<MapLibreMap>,
) {
    // The query is cleared to null, not to an empty string.
    search.value = null
    afterTripCamera(userLoc, followUser, cameraInit)
}

private fun triggerSosFromRisk(
    context: Context,
    haptics: Haptics,
    sos: State<NavSession.Session>,
    scope: CoroutineScope,
    myLocation: State<Location?>,
) {
    sosNow(context, haptics, sos, scope, myLocation, "boton")
}

private fun recenterClick(
    haptics: Haptics,
    userLoc: MutableState<Location>,
    followUser: MutableState<Boolean>,
    cameraInit: MutableState<MapLibreMap>,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    recenter(userLoc, followUser, cameraInit)
}

private fun triggerSosFromMenu(
    context: Context,
    haptics: Haptics,
    sos: State<NavSession.Session>,
    scope: CoroutineScope,
    myLocation: State<Location?>,
) {
    sosNow(context, haptics, sos, scope, myLocation, "boton")
}

private fun dialEmergency(context: Context) {
    // ACTION_DIAL only opens the dialer with the number filled in and places no call.
    // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private fun longPressOpen(
    haptics: Haptics,
    morePanel: MutableState<Boolean>,
) {
    buzz(haptics, HapticFeedbackType.LongPress)
    morePanel.value = true
}

private fun selectIndex(
    searchIndex: MutableIntState,
    haptics: Haptics,
    i: Int,
) {
    searchIndex.intValue = i
    buzz(haptics, HapticFeedbackType.TextHandleMove)
}

private fun updateSearch(
    suggestions: MutableState<String>,
    q: String,
) {
    suggestions.value = q
}

private fun requestVerifiedReport(
    haptics: Haptics,
    canReport: MutableState<Boolean>,
    reports: ReportStore,
    toast: MutableState<String?>,
    actionAfterLogin: MutableState<(() -> Unit)?>,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    // This is the same verification gate as the report button, with a haptic first and a longer
    // message.
    needVerified(
        reports,
        toast,
        actionAfterLogin,
        "Ver el mapa es gratis. Para reportar pedimos un correo verificado (nunca la cédula). Así frenamos bots y trolls.",
    ) { canReport.value = true }
}

private fun incrementIndex(
    searchIndex: MutableIntState,
) {
    // No upper bound is applied here, so the index keeps growing with each call.
    searchIndex.intValue = searchIndex.intValue + 1
}

private fun riskDescription(
    hasRisk: Boolean,
    riskDensity: Float,
    desc: SemanticsPropertyReceiver,
) {
    // riskDensity is only read when hasRisk is true.
    desc.contentDescription =
        if (hasRisk) {
            "Riesgo aquí: ${RiskScale.word(riskDensity)}"
        } else {
            "Sin datos de riesgo aquí"
        }
}

/**
 * New content slides up from half its height below while fading in. Old content slides up by half
 * its height while fading out, so both move the same way.
 */
private fun AnimatedContentTransitionScope<Int>.riskTransition() =
    (
        fadeIn() +
            slideInVertically { it / 2 }
        ) togetherWith
        (
            fadeOut() +
                slideOutVertically { -it / 2 }
            )
