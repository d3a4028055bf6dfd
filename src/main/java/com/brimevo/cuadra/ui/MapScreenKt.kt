package com.brimevo.cuadra.ui

import android.location.Location
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.HexGrid
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.ReportType
import com.brimevo.cuadra.data.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import java.util.Locale

/** Bogotá, the fallback point when there is neither a GPS fix nor a map camera. */
private val BOGOTA = LatLng(4.6533, -74.0836)

/**
 * Sends a report of type [t]: at the GPS fix when [reportAtGps] and a fix exists,
 * otherwise at the map's camera target, then rewards or shows the rejection.
 */
private fun submit(
    scope: CoroutineScope, reportAtGps: Boolean, store: ReportStore, haptics: Haptics, game: Gamification,
    nowHour: Int, deviceLoc: MutableState<Location?>, map: MutableState<MapLibreMap?>,
    showReport: MutableState<Boolean>, reportsVersion: MutableIntState, calm: Boolean,
    burstColor: MutableState<Color>, burst: Animatable<Float, AnimationVector1D>, xpVersion: MutableIntState,
    xpFloat: MutableState<String>, toasts: SnapshotStateList<Pair<String, Color>>,
    levelUp: MutableState<Gamification.Level?>, undoable: MutableState<Undoable?>, t: ReportType,
): Job = scope.launch {
    // Read once, so the reported point and the on-site check below use the same fix.
    val location = readDeviceLocation(deviceLoc)
    // Fallback order: GPS fix when asked for and available, then camera target, then Bogotá.
    val at = if (reportAtGps && location != null) {
        LatLng(location.latitude, location.longitude)
    } else {
        readMap(map)?.cameraPosition?.target ?: BOGOTA
    }
    // The report sheet closes before the store is called, so it is hidden whether the report is
    // accepted or rejected.
    writeShowReport(showReport, false)
    val result = store.submit(
        t, at.latitude, at.longitude, location?.latitude, location?.longitude, System.currentTimeMillis()
    )
    // Bumped on both outcomes, so anything keyed on this version re-reads after every attempt.
    writeReportsVersion(reportsVersion, readReportsVersion(reportsVersion) + 1)
    when (result) {
        is ReportStore.SubmitResult.Ok -> {
            haptics.confirm()
            fireBurst(calm, scope, burstColor, burst, Color(android.graphics.Color.parseColor(t.color)))
            // Counts as "on site" when the GPS fix is within 500 m of the reported point.
            val onSite = location != null &&
                HexGrid.distanceM(at.latitude, at.longitude, location.latitude, location.longitude) <= 500.0
            val reward = game.onReport(t, onSite, nowHour)
            applyReward(calm, xpVersion, xpFloat, scope, toasts, levelUp, reward)
            // LLEGUE always gets this fixed text; a store note is shown only for other types.
            val text = if (t == ReportType.LLEGUE) {
                "Gracias. Esa señal nunca se publica, solo afina el mapa."
            } else {
                result.note ?: run {
                    // Minutes to milliseconds in Long arithmetic, e.g. 30 minutes gives 1,800,000
                    // ms past now.
                    val expires = Words.expiresIn(System.currentTimeMillis() + t.ttlMinutes * 60000L)
                        .replaceFirstChar { it.uppercase(Locale.ROOT) }
                    "${t.emoji} Reportado. $expires."
                }
            }
            // Only accepted reports become undoable; a rejection leaves any previous value in
            // place.
            writeUndoable(undoable, Undoable(result.report.id, t, reward, onSite, text))
        }
        is ReportStore.SubmitResult.Rejected -> {
            haptics.alert()
            showToast(toasts, result.reason, Palette.Coral)
        }
    }
}

private fun readTripSheetOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeTripSheetOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

private fun readTripCode(state: MutableState<String>): String = state.value

private fun readTripView(state: MutableState<Api.TripView?>): Api.TripView? = state.value

private fun readTripMessage(state: MutableState<String>): String = state.value

private fun onSearchQueryChange(searchQuery: MutableState<String>, query: String) {
    writeSearchQuery(searchQuery, query)
}

private fun onPlacePicked(
    focus: FocusManager, haptics: Haptics, selectedPlace: MutableState<Api.Place?>,
    searchResults: MutableState<List<Api.Place>>, searchIssue: MutableState<SearchIssue?>, place: Api.Place,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    writeSelectedPlace(selectedPlace, place)
    // Results and any issue are cleared so the picked place replaces the list.
    writeSearchResults(searchResults, emptyList())
    writeSearchIssue(searchIssue, null)
    focus.clearFocus()
}

private fun onClearRoute(
    focus: FocusManager, first: MutableState<*>, second: MutableState<*>, third: MutableState<*>,
    fourth: MutableState<*>, fifth: MutableState<*>, sixth: MutableState<*>,
) {
    clearRoute(focus, first, second, third, fourth, fifth, sixth)
}

private fun onPanelToggle(panelOpen: MutableState<Boolean>, open: Boolean) {
    writePanelOpen(panelOpen, open)
}

private fun onSearchSubmit(searchCount: MutableIntState) {
    // Incremented rather than set, so every submit changes the value even for an unchanged query.
    writeSearchCount(searchCount, readSearchCount(searchCount) + 1)
}

/** Offline banner whose text tells a dead base map apart from an unreachable server. */
@Composable
private fun AnimatedVisibilityScope.OfflineBannerContent(
    haptics: Haptics, baseMapBroken: MutableState<Boolean>, online: MutableState<Boolean>,
    retryCount: MutableIntState, tapCount: MutableIntState,
) {
    // Base map broken while offline shows cached data; broken alone blames the base map; every
    // other case blames the server.
    val text = if (isBaseMapBroken(baseMapBroken) && !isOnline(online)) {
        "Sin conexión · mostramos lo último guardado"
    } else if (isBaseMapBroken(baseMapBroken)) {
        "El mapa base no carga · tu mapa de riesgo sigue aquí"
    } else {
        "Sin conexión con el servidor · sin reportes nuevos"
    }
    // Keyed only on haptics, so the lambda keeps the counter states it first captured until
    // haptics changes.
    val onRetry = remember(haptics) { { onOfflineRetry(haptics, retryCount, tapCount) } }
    OfflineBanner(text, Modifier.padding(bottom = 10.dp), onRetry)
}

private fun onOfflineRetry(haptics: Haptics, retryCount: MutableIntState, tapCount: MutableIntState) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    // Each retry tap bumps both counters by one.
    writeRetryCount(retryCount, readRetryCount(retryCount) + 1)
    writeTapCount(tapCount, readTapCount(tapCount) + 1)
}
