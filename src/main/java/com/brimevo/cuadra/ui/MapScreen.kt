package com.brimevo.cuadra.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.HexGrid
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Socrata
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import java.util.Calendar

@Composable
fun MapScreen() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    val scope = rememberCoroutineScope()
    val haptics = LocalHaptics.current
    val store = remember { ReportStore(context) }

    // LongPress maps to the confirm buzz, anything else to a tick.
    fun buzz(type: HapticFeedbackType) {
        if (type == HapticFeedbackType.LongPress) haptics.confirm() else haptics.tick()
    }

    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var layers by remember { mutableStateOf<MapLayers?>(null) }
    var eventCount by remember { mutableIntStateOf(0) }
    var visibleCount by remember { mutableIntStateOf(0) }
    var targetLatLng by remember { mutableStateOf<LatLng?>(null) }
    var rewardCount by remember { mutableIntStateOf(0) }

    fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    var location by remember {
        mutableStateOf<Location?>(null)
    }
    var permissionGranted by remember {
        mutableStateOf(
            granted(
                Manifest.permission.ACCESS_FINE_LOCATION
            ) || granted(
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
    var permissionDenied by remember { mutableStateOf(false) }
    // Whether location has been requested this session.
    var askedOnce by remember { mutableStateOf(false) }
    var locationPrompt by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        permissionGranted =
            r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                r[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Checked after the request returns: a refusal with no rationale to show means the dialog
        // will not appear again, so askLocation switches to the settings screen.
        permissionDenied =
            !permissionGranted &&
                activity != null && // shouldShowRationale==false => permanently denied (or "never ask again")
                !activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
    }

    // Once permanently denied, the request opens the app's system settings instead.
    fun askLocation() {
        if (permissionDenied) {
            // runCatching keeps a missing settings activity from crashing the screen; NEW_TASK is
            // needed because context may not be an Activity.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    DisposableEffect(context) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A new fix replaces the current one only when isBetterFix accepts it.
        val listener = LocationListener { new ->
            if (isBetterFix(new, location)) location = new
        }

        @SuppressLint("MissingPermission")
        fun start() {
            // Each provider is registered separately so a missing or disabled one does not stop
            // the other; updates come at most every 5 s and 10 m.
            runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000, 10f, listener) }
            runCatching { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000, 10f, listener) }

            // Seed with the newest last-known fix when no location is known yet.
            val lastKnown = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            // The listener is already registered, so a fix delivered before this point is not
            // overwritten by an older cached one.
            if (location == null && lastKnown != null) location = lastKnown
        }

        // Updates start only if permission was held when the effect ran; the effect is keyed on
        // context, not on permissionGranted.
        if (permissionGranted) start()

        onDispose {
            // One listener serves both providers, so a single removeUpdates stops both.
            lm.removeUpdates(listener)
        }
    }
    // City trend for the panic alert.
    var cityTrend by remember { mutableStateOf(Socrata.CityTrend()) }
    // Layer toggles.
    var hotspotsOn by remember { mutableStateOf(true) }
    var timeMachineOn by remember { mutableStateOf(false) }
    var reportCount by remember { mutableIntStateOf(0) }
    var mapReady by remember { mutableStateOf(false) }
    // What a tapped map point means (my report / whole event / hotspot area).
    var sheetAlert by remember { mutableStateOf<Api.Alert?>(null) }
    // Ids the user has discarded in the sheet, hidden locally.
    var hiddenLocal by remember { mutableStateOf(setOf<String>()) }
    // Panic-alert center selection (multi-select).
    var selectedLocs by remember { mutableStateOf(setOf<String>()) }

    // Privacy confirmation before a panic alert is published.
    var showPanicConfirm by remember { mutableStateOf(false) }
    var badgeCount by remember { mutableIntStateOf(0) }
    var zoneInfo by remember { mutableStateOf<ZoneInfo?>(null) }
    var dimmed by remember { mutableStateOf(false) }

    // Base risk, area and visible reports within 500 m of a point.
    fun zoneAt(lat: Double, lon: Double): ZoneInfo {
        val nowMs = System.currentTimeMillis()
        // Risk depends on the current local hour and may be null.
        val risk = BaseRisk.riskOrNull(lat, lon, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        val area = Areas.get(BaseRisk.areaIdAt(lat, lon))
        // The 500 m bound is inclusive and only reports the store still shows at nowMs count.
        val nearby = store.visible(nowMs).filter {
            HexGrid.distanceM(
                lat, lon, it.lat, it.lon
            ) <= 500.0
        }
        return ZoneInfo(lat, lon, risk, area, nearby)
    }

    var toastCount by remember { mutableIntStateOf(0) }
    var rewardToast by remember { mutableStateOf<String?>(null) }
    // Report pending undo.
    var undoable by remember { mutableStateOf<Undoable?>(null) }
    var namePrompt by remember { mutableStateOf<Pair<String, String>?>(null) }
    var levelUp by remember { mutableStateOf<Gamification.Level?>(null) }
    var toastTint by remember { mutableStateOf(Palette.mint) }

    // Bottom micro-toasts with a colored status dot.
    val toasts = remember { mutableStateListOf<Pair<String, Color>>() }

    // Skips a repeat of the last toast; keeps at most 4 entries.
    fun showToast(text: String, color: Color = Palette.mint) {
        // Only the last entry is compared, so a text repeated after a different toast is still
        // added.
        if (toasts.lastOrNull()?.first != text) {
            toasts.add(text to color)
            // Index 0 is never evicted here; with five entries the second oldest is dropped,
            // leaving the first toast and the three newest.
            while (toasts.size > 4) toasts.removeAt(1)
        }
    }

    // Read once per composition; the delayed coroutines below use this captured value, not a later
    // change to dimmed.
    val calm = dimmed
    fun applyReward(reward: Gamification.Reward) {
        rewardCount += 1
        // The reward is always counted; only the XP toast is suppressed when calm.
        if (!calm) rewardToast = "+${reward.xp} XP"
        // Only the first new badge gets a toast.
        reward.newBadges.firstOrNull()?.let { b ->
            scope.launch {
                // 700 ms for the badge and 900 ms for the level-up keep the badge toast ahead of
                // the level-up.
                delay(700)
                showToast(
                    "Insignia: ${b.emoji} ${b.name}",
                    Palette.violet
                )
            }
        }
        reward.leveledUp?.let { lv ->
            scope.launch {
                delay(900)
                // When calm, a level-up becomes a toast instead of setting levelUp.
                if (calm) {
                    showToast("Nuevo nivel: ${lv.emoji} ${lv.name}", Palette.violet)
                } else {
                    levelUp = lv
                }
            }
        }
    }
}
