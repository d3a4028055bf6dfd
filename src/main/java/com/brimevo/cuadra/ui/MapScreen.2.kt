package com.brimevo.cuadra.ui

import android.Manifest
import android.content.Context
import android.location.Location
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Report
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Settings
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

private val BOGOTA = LatLng(4.653300, -74.083600)

/** Sets the burst colour to [color] and plays the burst animation once. Skipped under reduce-motion. */
private fun fireBurst(
    reduceMotion: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    colorState: MutableState<Color>,
    burst: Animatable<Float, AnimationVector1D>,
    color: Long,
) {
    // Under reduce-motion the colour is also left unchanged.
    if (reduceMotion) return
    colorState.setColor(color)
    // Animatable lets only one animation run at a time. A newer burst cancels an older one still
    // playing, and the older one's final snap is then skipped.
    scope.launch {
        burst.snapTo(0f)
        // The burst snaps to 0 before and after the animation. A repeated burst therefore restarts
        // from the beginning, and a finished burst leaves nothing visible.
        burst.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        burst.snapTo(0f)
    }
}

private fun MutableIntState.resumeCount(): Int = intValue

private fun isFlagSet(flag: MutableState<Boolean>): Boolean = flag.value

private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    mapView: MapView,
    context: Context,
    locationGrantedState: MutableState<Boolean>,
    awaitingFix: MutableState<Boolean>,
    resumeCount: MutableIntState,
    layers: MutableState<MapLayers?>,
): androidx.compose.runtime.DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> mapView.onStart()
            Lifecycle.Event.ON_RESUME -> {
                mapView.onResume()
                // Location permission may have changed while paused: pick it up.
                val nowGranted = granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                // State is written only when the permission actually flipped. Newly granting it
                // clears the awaiting-fix flag.
                if (nowGranted != locationGrantedState.locationGranted()) {
                    locationGrantedState.setLocationGranted(nowGranted)
                    if (nowGranted) awaitingFix.setAwaitingFix(false)
                }
                // This is bumped on every resume, even when the permission is unchanged, so
                // anything keyed on it re-runs after each return to the screen.
                resumeCount.setResumeCount(resumeCount.resumeCount() + 1)
            }
            Lifecycle.Event.ON_PAUSE -> mapView.onPause()
            Lifecycle.Event.ON_STOP -> mapView.onStop()
            Lifecycle.Event.ON_DESTROY -> {
                // The layers are stopped before the map view is destroyed, so their pulse never
                // outlives the map.
                layers.currentLayers()?.stop()
                mapView.onDestroy()
            }
            else -> Unit
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun MutableState<Report?>.currentReport(): Report? = value

private fun cameraTo(
    map: MutableState<MapLibreMap?>,
    location: Location,
    zoom: Double,
    durationMs: Int,
) {
    map.currentMap()?.animateCamera(
        CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(LatLng(location.latitude, location.longitude))
                .zoom(zoom)
                .tilt(28.0)
                .bearing(0.0)
                .build()
        ),
        durationMs,
    )
}

/** Fly back to the human and resume following. */
private fun recenter(
    location: MutableState<Location?>,
    following: MutableState<Boolean>,
    map: MutableState<MapLibreMap?>,
) {
    // Without a fix nothing happens, and following stays as it was.
    val fix = location.currentLocation() ?: return
    following.setFollowing(true)
    // The zoom never drops below 14.8. For example, a current zoom of 12.0 becomes 14.8, 16.0
    // stays 16.0, and with no map the fallback gives 15.0.
    cameraTo(map, fix, maxOf(map.currentMap()?.cameraPosition?.zoom ?: 15.0, 14.8), 800)
}

private fun MutableState<Boolean>.isToggled(): Boolean = value

private fun MutableState<Boolean>.setToggled(value: Boolean) {
    this.value = value
}

private fun MutableIntState.selectedIndex(): Int = intValue

private fun retryCount(state: MutableIntState): Int = state.intValue

private fun shownCount(state: MutableIntState): Int = state.intValue

// Runs once a style has loaded: rebuilds the map layers and, until the intro
// is done, moves the camera to the user or to Bogota.
private fun onStyle(
    pendingStyle: Array<String?>,
    context: Context,
    reports: ReportStore,
    selectedIndex: MutableIntState,
    pinOnRoute: MutableState<Boolean>,
    layers: MutableState<MapLayers?>,
    settings: Settings,
    introDone: MutableState<Boolean>,
    location: MutableState<Location?>,
    following: MutableState<Boolean>,
    map: MutableState<MapLibreMap?>,
    maplibreMap: MapLibreMap,
    style: Style,
    isFreshStyle: Boolean,
) {
    // A fresh style resets the selection and the toggle.
    if (isFreshStyle) {
        selectedIndex.setSelectedIndex(0)
        pinOnRoute.setToggled(false)
    }
    // The old layers are stopped before being replaced. Otherwise two pulses would keep running on
    // one map.
    layers.currentLayers()?.stop()
    // This clears any style waiting to be applied, now that one has loaded.
    pendingStyle[0] = null
    layers.setLayers(
        MapLayers(context, style, reports.geoJson(System.currentTimeMillis()))
            .also { it.startPulse { settings.discreet } },
    )
    // The intro camera move happens only once. If the user is not near Bogota, the intro is not
    // marked done, so every later style load flies to Bogota again.
    if (introDone.isIntroDone()) return
    val place = location.currentLocation()
    if (place != null && nearBogota(place)) {
        // The intro is marked done before the camera moves, so a style reload during the flight
        // does not start it again.
        introDone.setIntroDone(true)
        following.setFollowing(true)
        cameraTo(map, place, 15.0, 2000)
    } else {
        maplibreMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(BOGOTA)
                    .zoom(12.4)
                    .tilt(28.0)
                    .build()
            ),
            2200,
        )
    }
}

// Loads the style from [styleUrl] and hands it to onStyle once it is ready.
private fun loadStyle(
    pendingStyle: Array<String?>,
    context: Context,
    reports: ReportStore,
    selectedIndex: MutableIntState,
    pinOnRoute: MutableState<Boolean>,
    layers: MutableState<MapLayers?>,
    settings: Settings,
    introDone: MutableState<Boolean>,
    location: MutableState<Location?>,
    following: MutableState<Boolean>,
    map: MutableState<MapLibreMap?>,
    maplibreMap: MapLibreMap,
    styleUrl: String,
) {
    maplibreMap.setStyle(Style.Builder().fromUri(styleUrl)) { style ->
        onStyle(
            pendingStyle, context, reports, selectedIndex, pinOnRoute, layers, settings,
            introDone, location, following, map, maplibreMap, style, true,
        )
    }
}

private fun MutableState<String>.currentQuery(): String = value

private fun MutableState<List<Api.Place>>.currentPlaces(): List<Api.Place> = value

private fun MutableState<Boolean>.isSearching(): Boolean = value

private fun MutableState<Boolean>.setSearching(value: Boolean) {
    this.value = value
}

private fun MutableState<SearchIssue?>.currentIssue(): SearchIssue? = value

private fun MutableIntState.stepIndex(): Int = intValue

private fun MutableState<Boolean>.isRouting(): Boolean = value

private fun MutableState<Boolean>.setRouting(value: Boolean) {
    this.value = value
}

private fun MutableState<Api.Place?>.currentPlace(): Api.Place? = value

private fun MutableState<Api.RoutePlan?>.currentPlan(): Api.RoutePlan? = value

private fun MutableState<Boolean>.isNavigating(): Boolean = value

private fun MutableState<Boolean>.setNavigating(value: Boolean) {
    this.value = value
}

private fun MutableState<String?>.currentSelectedLabel(): String? = value

private fun MutableIntState.requestId(): Int = intValue

private fun MutableState<String?>.currentRouteHint(): String? = value

private fun MutableIntState.versionId(): Int = intValue

private fun clearRoute(
    searchFocusManager: FocusManager,
    place: MutableState<Api.Place?>,
    routePlan: MutableState<Api.RoutePlan?>,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<Api.Place>>,
    selectedLabel: MutableState<String?>,
    searchIssue: MutableState<SearchIssue?>,
) {
    place.setPlace(null)
    routePlan.setPlan(null)
    searchQuery.setQuery("")
    suggestions.setPlaces(emptyList())
    selectedLabel.setSelectedLabel(null)
    searchIssue.setIssue(null)
    searchFocusManager.clearFocus()
}

private fun MutableIntState.tickCount(): Int = intValue

private fun MutableState<Boolean>.isKeepAwakeSuppressed(): Boolean = value

private fun MutableState<Boolean>.setKeepAwakeSuppressed(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.isChecked(): Boolean = value

private fun MutableState<Boolean>.setChecked(value: Boolean) {
    this.value = value
}

// Keeps the screen on while [active], unless suppressed.
private fun DisposableEffectScope.keepScreenOnWhile(
    view: View,
    active: Boolean,
    suppressed: MutableState<Boolean>,
): DisposableEffectResult {
    // This is evaluated once when the effect starts. A later change to suppressed applies only
    // when the effect restarts.
    view.keepScreenOn = active && !suppressed.isKeepAwakeSuppressed()
    // Disposal always turns keep-screen-on off, whatever set it.
    return onDispose { view.keepScreenOn = false }
}

/** Clock time ("HH:mm") [minutes] from now. */
private fun arrivalClock(minutes: Int): String {
    val arrival = Calendar.getInstance()
    // The time wraps past midnight and the date is dropped. For example, 23:50 plus 25 minutes
    // gives "00:15".
    arrival.add(Calendar.MINUTE, minutes)
    return String.format("%02d:%02d", arrival.get(Calendar.HOUR_OF_DAY), arrival.get(Calendar.MINUTE))
}

// After a trip: follow the user again if near Bogota, otherwise ease out over the current target.
private fun afterTripCamera(
    location: MutableState<Location?>,
    following: MutableState<Boolean>,
    map: MutableState<MapLibreMap?>,
) {
    val fix = location.currentLocation()
    if (fix != null && nearBogota(fix)) {
        recenter(location, following, map)
        return
    }
    // With no map yet, nothing happens.
    val maplibreMap = map.currentMap() ?: return
    maplibreMap.easeCamera(
        CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
                .target(maplibreMap.cameraPosition.target)
                .zoom(13.5)
                .tilt(28.0)
                .bearing(0.0)
                .build()
        ),
        700,
    )
}
