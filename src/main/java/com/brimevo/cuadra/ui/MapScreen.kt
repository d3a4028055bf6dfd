package com.brimevo.cuadra.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brimevo.cuadra.AppIntents
import com.brimevo.cuadra.MainActivity
import com.brimevo.cuadra.NavigationService
import com.brimevo.cuadra.R
import com.brimevo.cuadra.SilentSos
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.ApiException
import com.brimevo.cuadra.data.Areas
import com.brimevo.cuadra.data.BaseRisk
import com.brimevo.cuadra.data.Feedback
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.HexGrid
import com.brimevo.cuadra.data.NavSession
import com.brimevo.cuadra.data.Navigation
import com.brimevo.cuadra.data.Report
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.ReportType
import com.brimevo.cuadra.data.RiskScale
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.Socrata
import com.brimevo.cuadra.data.SosReadiness
import com.brimevo.cuadra.data.SosSession
import com.brimevo.cuadra.data.Updater
import com.brimevo.cuadra.data.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import java.util.Calendar
import java.util.Locale

/**
 * The opt-in covers rememberModalBottomSheetState, which Material 3 marks as experimental; the
 * screen takes no parameters and reads everything it needs from composition locals and remembered
 * state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Coroutines launched from callbacks below (votes, reports, trip creation, SOS alerts, update
    // downloads) run in this scope, so they are cancelled when MapScreen leaves the composition.
    val scope = rememberCoroutineScope()
    val haptics = LocalHaptics.current
    // Remembered so the same ReportStore instance survives recomposition; the tap listener, the
    // polling loop, the zone sheet and every report helper below read and write this one instance.
    val store = remember { ReportStore(context) }

    // LongPress maps to the confirm buzz, anything else to a tick.
    fun buzz(type: HapticFeedbackType) {
        if (type == HapticFeedbackType.LongPress) haptics.confirm() else haptics.tick()
    }

    // Null until getMapAsync delivers the map; helpers read it through currentMap() and do
    // nothing, or fall back to Bogotá, while it is still null.
    val map = remember { mutableStateOf<MapLibreMap?>(null) }
    // Null until the first style finishes loading in onStyle; the effects that draw risk, reports,
    // routes and the location puck are keyed on this value, so they run again as soon as it is
    // set.
    val layers = remember { mutableStateOf<MapLayers?>(null) }
    var eventCount by remember { mutableIntStateOf(0) }
    var visibleCount by remember { mutableIntStateOf(0) }
    var targetLatLng by remember { mutableStateOf<LatLng?>(null) }
    // Passed to applyReward as xpVersion and bumped once per reward; it keys the XP ring in
    // BottomPanel and restarts the 1.6 s timer that clears rewardToast.
    val rewardCount = remember { mutableIntStateOf(0) }

    // The holder is kept apart from the delegate below so helpers such as recenter,
    // afterTripCamera and submit can receive it and read the latest fix.
    val locationState = remember {
        mutableStateOf<Location?>(null)
    }
    var location by locationState
    // Seeded once from the current grant of either fine or coarse location; after that, the
    // permission launcher and the ON_RESUME handler in observeLifecycle keep it current.
    val permissionGrantedState = remember {
        mutableStateOf(
            granted(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) || granted(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
    var permissionGranted by permissionGrantedState
    // Holder kept for askLocation, which reads it to choose between the system permission prompt
    // and the app's settings page.
    val permissionDeniedState = remember { mutableStateOf(false) }
    var permissionDenied by permissionDeniedState
    // Whether location has been requested this session.
    var askedOnce by remember { mutableStateOf(false) }
    var locationPrompt by remember { mutableStateOf(false) }

    // Both location permissions are requested together and either grant counts, so an
    // approximate-only grant still enables location.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        permissionGranted =
            r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                r[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Only fine location's rationale flag is consulted here. Once this is true, the locate
        // chip reads "Activa tu ubicación en Ajustes" and askLocation opens the app's settings
        // page instead of prompting again.
        permissionDenied =
            !permissionGranted &&
                activity != null && // shouldShowRationale==false => permanently denied (or "never ask again")
                !activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
    }

    // Registers for updates while permission is held and removes them on dispose. Dispose also
    // runs when permissionGranted or context changes, so a change re-registers once with the new
    // state.
    DisposableEffect(context, permissionGranted) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A new fix replaces the stored one only when isBetterFix accepts it against the current
        // value.
        val listener = LocationListener { new ->
            if (isBetterFix(new, location)) location = new
        }

        // The lint check is suppressed because the caller checks the permission: start() is called
        // only when permissionGranted is true.
        @SuppressLint("MissingPermission")
        fun start() {
            // Each provider is requested on its own because requestLocationUpdates throws for a
            // provider the device lacks, and a failure on GPS must not stop the network provider
            // from being registered. Updates are asked for every 5 s or 10 m.
            runCatching { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000, 10f, listener) }
            runCatching { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000, 10f, listener) }

            // Seed with the newest last-known fix when no location is known yet.
            val lastKnown = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
            // maxByOrNull on time picks the newer of the two providers' cached fixes, and none
            // leaves location as it is. Seeding only while location is null stops a cached fix
            // from replacing one the listener has already delivered.
            if (location == null && lastKnown != null) location = lastKnown
        }

        // Keyed on permissionGranted too, so updates start once permission is granted later (from
        // the chip or on return from Ajustes).
        if (permissionGranted) start()

        onDispose {
            // Runs on dispose and on every key change, so the listener from the previous run is
            // removed before a new one is added.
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
    val sheetAlert = remember { mutableStateOf<Api.Alert?>(null) }
    // Ids the user has discarded in the sheet, hidden locally.
    val hiddenLocal = remember { mutableStateOf(setOf<String>()) }
    // Panic-alert center selection (multi-select).
    var selectedLocs by remember { mutableStateOf(setOf<String>()) }

    // Privacy confirmation before a panic alert is published.
    var showPanicConfirm by remember { mutableStateOf(false) }
    var badgeCount by remember { mutableIntStateOf(0) }
    // Non-null opens ZoneSheet. It is filled by a map tap that misses every report and by a tap on
    // the bottom panel's place line.
    val zoneInfo = remember { mutableStateOf<ZoneInfo?>(null) }
    // Pocket mode: the nav dock sets it and a tap on the pocket overlay clears it; while it is on,
    // calm is true for rewards as well.
    var dimmed by remember { mutableStateOf(false) }

    var toastCount by remember { mutableIntStateOf(0) }
    // Text of the floating "+N XP" banner, where null hides it. The effect keyed on rewardCount
    // clears it 1.6 s after the last reward.
    val rewardToast = remember { mutableStateOf<String?>(null) }
    // Report pending undo.
    val undoable = remember { mutableStateOf<Undoable?>(null) }
    // Destination name and the "A las HH:mm" line of the arrival overlay; non-null shows the
    // overlay, and a tap on the overlay clears it.
    val arrival = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Level just reached; non-null shows LevelUpCard. In calm mode applyReward shows a toast
    // instead and leaves this untouched.
    val levelUp = remember { mutableStateOf<Gamification.Level?>(null) }
    var toastTint by remember { mutableStateOf(Palette.mint) }

    // Bottom micro-toasts with a colored status dot.
    val toasts = remember { mutableStateListOf<Pair<String, Color>>() }

    // Skips a repeat of the last toast; keeps at most 4 entries.
    fun showToast(text: String, color: Color = Palette.mint) {
        // Index 0 is the toast on screen: ToastRow shows the head and the timer below drops it
        // after 2.6 s. Trimming therefore removes index 1, the oldest waiting toast. Example: with
        // [A, B, C, D] and A showing, adding E gives five entries and drops B, leaving [A, C, D,
        // E].
        if (toasts.lastOrNull()?.first != text) {
            toasts.add(text to color)
            while (toasts.size > 4) toasts.removeAt(1)
        }
    }

    // Calm mode follows pocket mode. Rewards and votes then skip the burst and the floating XP
    // text, and a level-up arrives as a toast rather than the full-screen card.
    val calm = dimmed

    // ---------- What the screen joins ----------
    val settings = remember { Settings(context) }
    val gamification = remember { Gamification(context) }
    val focus = LocalFocusManager.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read on every recomposition, so the current hour only moves on when something else makes the
    // screen recompose.
    val nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    // The map, its camera and the official risk layer.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    // One-slot holder that onStyle clears once a style has finished loading.
    val pendingStyle = remember { arrayOfNulls<String>(1) }
    // Once true, style loads no longer move the camera. It is set when the intro finds a fix near
    // Bogotá or when a Show command moves the camera.
    val introDone = remember { mutableStateOf(false) }
    // True while the camera follows the user. recenter and the intro set it, a Show command clears
    // it, and LocateChip hides while it is true.
    val following = remember { mutableStateOf(false) }
    // observeLifecycle clears this when location permission is newly granted on resume.
    val awaitingFix = remember { mutableStateOf(false) }
    // Bumped on every ON_RESUME; the report loop, the alerts loop and the readiness check key on
    // it, so returning to the screen restarts them at once.
    val resumeCount = remember { mutableIntStateOf(0) }
    // Index into the plan's routes. It is reset to 0 when a new plan arrives and when a fresh
    // style loads, and startNavigation reads it to pick the route to follow.
    val selectedRoute = remember { mutableIntStateOf(0) }
    val pinOnRoute = remember { mutableStateOf(false) }
    // -1 means live, showing the current hour; 0..23 is an hour picked on the timeline, and the
    // "Ahora" pill sets it back to -1.
    val previewHour = remember { mutableIntStateOf(-1) }
    // Example: previewHour 21 shows the 21:00 risk, while previewHour -1 at 14:xx shows hour 14.
    // The risk layer effect keys on this value, so picking an hour redraws the layer.
    val shownHour = if (previewHour.intValue >= 0) previewHour.intValue else nowHour
    // Starts from whatever BaseRisk already holds and turns true as soon as a cached or remote
    // official layer is present.
    val officialReady = remember { mutableStateOf(BaseRisk.isOfficial) }
    val loadingMap = remember { mutableStateOf(true) }
    // Both the base loader and the report loop write this flag; whichever finishes last decides
    // whether the offline banner shows.
    val online = remember { mutableStateOf(true) }
    val baseMapBroken = remember { mutableStateOf(false) }
    // Bumped by the offline banner's retry; it keys both the base loading effect and the report
    // loop, so one tap reruns both.
    val retryCount = remember { mutableIntStateOf(0) }
    val tapCount = remember { mutableIntStateOf(0) }
    // Bumped after every refresh, submit and vote; the reports layer effect and the 2 km live list
    // key on it to redraw.
    val reportsVersion = remember { mutableIntStateOf(0) }
    // Report tapped on the map; non-null shows the vote dialog, and every dialog button clears it.
    val selectedReport = remember { mutableStateOf<Report?>(null) }
    val showLegend = remember { mutableStateOf(false) }
    // Where "here" is: the fix, else the map's centre, else Bogotá.
    fun hereNow() = location?.let { LatLng(it.latitude, it.longitude) } ?: map.currentMap()?.cameraPosition?.target ?: BOGOTA
    // Snapshot taken at composition time. Search, routing and the bottom panel use this value,
    // while the report loop calls hereNow() again on each pass.
    val here = hereNow()

    // Keyed on the owner and the view, so a new lifecycle owner or view removes the old observer
    // before adding a new one.
    DisposableEffect(lifecycleOwner, mapView) {
        observeLifecycle(lifecycleOwner, mapView, context, permissionGrantedState, awaitingFix, resumeCount, layers)
    }
    // getMapAsync calls back once the map is ready; until then map stays null and every camera
    // helper does nothing.
    LaunchedEffect(mapView) {
        mapView.getMapAsync { m ->
            MapSetter(map, m)
            loadStyle(
                pendingStyle, context, store, selectedRoute, pinOnRoute, layers, settings,
                introDone, locationState, following, map, m, Conectividad.estilo,
            )
            // A tap on a report opens its sheet; anywhere else tells about the zone.
            m.addOnMapClickListener { p ->
                val tapped = store.visible(System.currentTimeMillis())
                    .minByOrNull { HexGrid.distanceM(p.latitude, p.longitude, it.lat, it.lon) }
                    ?.takeIf { HexGrid.distanceM(p.latitude, p.longitude, it.lat, it.lon) <= 40.0 }
                if (tapped != null) SelectedReportSetter(selectedReport, tapped) else updateZone(p, store, zoneInfo)
                // Returning true marks the click as handled by this listener.
                true
            }
        }
    }
    // Runs again when layers appear, which means a style exists, or when permission changes; the
    // puck is enabled only when both a loaded style and the permission are present.
    LaunchedEffect(layers.value, permissionGranted) {
        val m = map.currentMap()
        val style = m?.style
        if (m != null && style != null && permissionGranted) enablePuck(context, m, style, location, settings.discreet)
    }
    // Each accepted fix is pushed to the puck; nothing happens before the map is ready or while
    // there is no fix.
    LaunchedEffect(location) {
        val m = map.currentMap()
        val fix = location
        if (m != null && fix != null) pushPuck(m, fix)
    }
    // Cached layer and areas first, then the server's; a retry from the offline banner asks again.
    LaunchedEffect(retryCount.intValue) {
        // Cached layers load first, so the risk map can show before the network answers.
        // officialReady is written after each stage, so the status pill can already switch to
        // "oficial" on cached data alone.
        loadingMap.value = true
        BaseRisk.loadCached(context)
        Areas.loadCached(context)
        officialReady.value = BaseRisk.isOfficial
        // Kotlin's non-short-circuit and runs both remote loads even when the first one fails;
        // online is set to the and of both results.
        online.value = BaseRisk.loadRemote(context) and Areas.loadRemote(context)
        officialReady.value = BaseRisk.isOfficial
        loadingMap.value = false
        // The reachability check runs on the IO dispatcher; a false answer sets baseMapBroken,
        // which the offline banner reads as the base map failing to load.
        baseMapBroken.value = !withContext(Dispatchers.IO) { Conectividad.servidorTilesResponde() }
    }
    // On failure the default trend created above stays in place.
    LaunchedEffect(Unit) { Socrata.cityTrend("11001").onSuccess { cityTrend = it } }
    // Redraws the risk layer for the hour in view whenever the layers are rebuilt, the hour
    // changes or official data arrives.
    LaunchedEffect(layers.value, shownHour, officialReady.value) { layers.currentLayers()?.showRisk(shownHour) }
    LaunchedEffect(layers.value, reportsVersion.intValue) {
        layers.currentLayers()?.showReports(store.geoJson(System.currentTimeMillis()))
    }

    // Reports around: refreshed on every return to the screen and then every minute; a new one
    // inside the alert radius and types, outside quiet hours, gets a notification.
    val seenReports = remember { mutableStateOf<Set<String>?>(null) }
    // Restarting on resume, on retry and when a fix first appears refreshes at once around the
    // real position instead of waiting for the next minute.
    LaunchedEffect(resumeCount.intValue, retryCount.intValue, location != null) {
        while (true) {
            val at = hereNow()
            // The refresh result sets the offline flag, and the version bump right after it
            // redraws the layer and the live list even when nothing changed.
            online.value = store.refresh(at.latitude, at.longitude)
            readReportsVersion(reportsVersion).let { writeReportsVersion(reportsVersion, it + 1) }
            val live = store.visible(System.currentTimeMillis())
            val seen = seenReports.value
            val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // The quiet window is [quietFrom, quietTo) and may wrap past midnight. Example 22→6:
            // hours 22, 23 and 0–5 are quiet, 6 is not. Example 13→15: only hours 13 and 14 are
            // quiet.
            val quiet = settings.quietHours && if (settings.quietFrom <= settings.quietTo) {
                h >= settings.quietFrom && h < settings.quietTo
            } else {
                h >= settings.quietFrom || h < settings.quietTo
            }
            if (seen != null && !quiet) {
                // Candidates are reports not seen before, not the user's own, and of a type
                // enabled in the alert settings. Each one must then lie within the alert radius of
                // the current point.
                live.filter { it.id !in seen && !it.mine && it.type.name in settings.alertTypes }.forEach { r ->
                    val d = HexGrid.distanceM(at.latitude, at.longitude, r.lat, r.lon).toInt()
                    if (d <= settings.alertRadiusM) notifyNearby(context, r, d)
                }
            }
            // The set only grows, so while the screen stays composed a report is announced at most
            // once. Reports first seen during quiet hours are also never announced later.
            seenReports.value = (seen ?: emptySet()) + live.map { it.id }
            delay(60_000)
        }
    }

    // Search, routes and navigation.
    val searchQuery = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf<List<Api.Place>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val searchIssue = remember { mutableStateOf<SearchIssue?>(null) }
    val searchCount = remember { mutableIntStateOf(0) }
    // True while the search field has focus; the bottom panel is hidden meanwhile.
    val panelOpen = remember { mutableStateOf(false) }
    val place = remember { mutableStateOf<Api.Place?>(null) }
    val routePlan = remember { mutableStateOf<Api.RoutePlan?>(null) }
    // Starts on the key of the first entry in ROUTE_MODES; changing it reruns the route request.
    val routeMode = remember { mutableStateOf(ROUTE_MODES.first().first) }
    val routing = remember { mutableStateOf(false) }
    val routeError = remember { mutableStateOf<String?>(null) }
    val routeRetry = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    val showCues = remember { mutableStateOf(false) }
    val keepAwakeSuppressed = remember { mutableStateOf(false) }
    // Session, state, rerouting, check-in, events and location come from NavSession's flows;
    // collecting them here recomposes the screen whenever background navigation publishes a
    // change.
    val navSession = NavSession.session.collectAsState()
    val navState = NavSession.state.collectAsState()
    val rerouting = NavSession.rerouting.collectAsState()
    val checkIn = NavSession.checkIn.collectAsState()
    val navEvent = NavSession.events.collectAsState()
    val navLoc = NavSession.location.collectAsState()
    // A non-null session means a trip is running; it swaps the search bar for the nav banner and
    // the route sheet for the nav dock.
    val navigating = navSession.value != null
    // The result is ignored: navigation starts whether or not notifications are allowed.
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Keyed on the query and on searchCount. Each keystroke restarts the effect and cancels a
    // pending search, and a bump of searchCount repeats the same query.
    LaunchedEffect(searchQuery.currentQuery(), readSearchCount(searchCount)) {
        val q = searchQuery.currentQuery().trim()
        // Queries shorter than three characters after trimming clear the list and any issue
        // without calling the server. Example: " ab " clears; "abc" is searched.
        if (q.length < 3) {
            writeSearchResults(suggestions, emptyList())
            writeSearchIssue(searchIssue, null)
            return@LaunchedEffect
        }
        // Debounce: typing again within 300 ms cancels this run before it reaches the network.
        delay(300)
        searching.setSearching(true)
        // Places are asked for around the snapshot point taken at the last recomposition.
        runCatching { Api.places(q, here.latitude, here.longitude) }
            .onSuccess {
                writeSearchResults(suggestions, it)
                // An empty answer shows "Nada encontrado" with the second flag false; a failed
                // request sets the connection message with the flag true.
                writeSearchIssue(searchIssue, if (it.isEmpty()) SearchIssue("Nada encontrado para \"$q\"", false) else null)
            }
            .onFailure { SearchIssueSetter(searchIssue, SearchIssue("Sin conexión con el servidor", true)) }
        searching.setSearching(false)
    }
    // Keyed on the destination, the mode and routeRetry, so picking a place, switching mode or
    // tapping retry each requests a new plan.
    LaunchedEffect(place.currentPlace(), routeMode.value, routeRetry.intValue) {
        val dest = place.currentPlace() ?: return@LaunchedEffect
        routing.setRouting(true)
        routeError.value = null
        // The current hour is sent with the snapshot origin, the destination and the chosen mode.
        runCatching { Api.route(here.latitude, here.longitude, dest.lat, dest.lon, routeMode.value, nowHour) }
            .onSuccess {
                RoutePlanSetter(routePlan, it)
                // A new plan starts on its first route, so the selected index cannot point past
                // the new list.
                selectedRoute.setSelectedIndex(0)
            }
            .onFailure { routeError.value = (it as? ApiException)?.message ?: "Sin conexión con el servidor: no pudimos calcular rutas." }
        routing.setRouting(false)
    }
    // Also keyed on the running trip's geometry, so a reroute redraws the line.
    LaunchedEffect(layers.value, routePlan.currentPlan(), selectedRoute.intValue, navSession.value?.geom) {
        val l = layers.currentLayers() ?: return@LaunchedEffect
        val trip = navSession.value
        val plan = routePlan.currentPlan()
        when {
            // During a trip only the session's route is drawn; a fresh state of 0 marks that
            // single route as the selected one.
            trip != null -> l.showRoutes(listOf(trip.geom.route), mutableIntStateOf(0))
            plan != null -> l.showRoutes(plan.routes, selectedRoute)
            else -> l.clearRoutes()
        }
    }
    // One-shot events of the trip: arrival closes the route and shows the overlay.
    LaunchedEffect(navEvent.value) {
        when (val e = navEvent.value) {
            is NavSession.Event.Arrived -> {
                // arrivalClock(0) turns the current time into the "A las HH:mm" line.
                ArrivalSetter(arrival, e.destName to "A las ${arrivalClock(0)}")
                clearRoute(focus, place, routePlan, searchQuery, suggestions, routeError, searchIssue)
                afterTripCamera(locationState, following, map)
            }
            is NavSession.Event.Alerted -> showToast(
                if (e.sent) "Avisamos a tus contactos con tu ubicación." else "Sin conexión: abre la app y usa SOS.",
                if (e.sent) Palette.amber else Palette.coral,
            )
            else -> return@LaunchedEffect
        }
        // Reached only after an Arrived or Alerted event has been handled.
        NavSession.consumeEvent()
    }
    // Keyed on navigating, so the screen stays on for the length of a trip and the flag is reset
    // when the trip ends or the screen leaves.
    DisposableEffect(view, navigating) { keepScreenOnWhile(view, navigating, keepAwakeSuppressed) }

    // Reporting, votes and rewards.
    val showReport = remember { mutableStateOf(false) }
    // Opens fully expanded, with no half-open stop.
    val reportSheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Burst progress from 0 to 1; the full-screen burst is drawn only while it is above 0.
    val burst = remember { Animatable(0f) }
    val burstColor = remember { mutableStateOf(Palette.mint) }
    // Reason and pending action set by needVerified; while verifyAction is non-null, the e-mail
    // verification dialog is shown.
    val verifyReason = remember { mutableStateOf<String?>(null) }
    val verifyAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Keeps the last non-null undo entry, so the undo bar still has its text and colour while it
    // fades out after undoable is cleared.
    val lastUndoable = remember { arrayOfNulls<Undoable>(1) }
    // Written during composition, so the copy holds the latest entry that was on screen.
    undoable.value?.let { lastUndoable[0] = it }
    // A new entry restarts the 8 s window because the effect is keyed on it; when the window runs
    // out, the bar hides and undo is no longer offered.
    LaunchedEffect(undoable.value) {
        if (undoable.value != null) {
            delay(8_000)
            LastUndoSetter(undoable, null)
        }
    }
    // Each reward restarts this timer, so the floating XP text disappears 1.6 s after the last
    // one.
    LaunchedEffect(rewardCount.intValue) {
        delay(1_600)
        rewardToast.value = null
    }
    // Keyed on the head of the queue, so each toast gets 2.6 s on screen before the next takes its
    // place. Example: three queued toasts show one after another over about 7.8 s.
    LaunchedEffect(toasts.firstOrNull()) {
        if (toasts.isNotEmpty()) {
            delay(2_600)
            toasts.removeAt(0)
        }
    }

    // Profile, SOS, contacts' alerts, followed trips and updates.
    val showProfile = remember { mutableStateOf(false) }
    // Tells Feedback which screen is in front: "perfil" while the profile is open, "mapa"
    // otherwise.
    LaunchedEffect(showProfile.value) { Feedback.screen = if (showProfile.value) "perfil" else "mapa" }
    // Keys the profile content; wiping the data bumps it, so ProfileScreen is rebuilt from empty
    // state.
    val profileTap = remember { mutableIntStateOf(0) }
    val profileDelay = remember { mutableIntStateOf(0) }
    // Set to 1 by onNeedsAction just before the profile opens, then handed to ProfileScreen.
    val setupPing = remember { mutableIntStateOf(0) }
    val sosState = SosSession.state.collectAsState()
    val showReadiness = remember { mutableStateOf(false) }
    val readinessTick = remember { mutableIntStateOf(0) }
    // Recomputed when the readiness sheet reports a change, on every resume, when the contacts
    // change and when the verification status changes.
    val readiness = remember(readinessTick.intValue, resumeCount.intValue, settings.contactsVersion, store.isVerified) {
        SosReadiness.check(context, settings, store.isVerified)
    }
    val tripSheetOpen = remember { mutableStateOf(false) }
    val tripCode = remember { mutableStateOf("") }
    val tripView = remember { mutableStateOf<Api.TripView?>(null) }
    val tripMessage = remember { mutableStateOf("") }
    val release = remember { mutableStateOf<Updater.Release?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    val needsInstallPermission = remember { mutableStateOf(false) }

    // Restarted on every resume, then repeated every 30 s; a failed request is ignored until the
    // next pass.
    LaunchedEffect(resumeCount.intValue) {
        while (true) {
            runCatching { Api.alerts() }.getOrNull()
                ?.firstOrNull { it.tripId !in hiddenLocal.value && it.tripId != sheetAlert.value?.tripId }
                ?.let { a ->
                    AlertSetter(sheetAlert, a)
                    notifyContactAlert(context, a)
                }
            delay(30_000)
        }
    }
    // Polls the followed trip every 15 s while the card is open; closing the card or following
    // another code changes the keys and stops this loop.
    LaunchedEffect(readTripSheetOpen(tripSheetOpen), readTripCode(tripCode)) {
        while (readTripSheetOpen(tripSheetOpen)) {
            runCatching { Api.tripView(readTripCode(tripCode)) }
                .onSuccess {
                    TripViewSetter(tripView, it)
                    tripMessage.value = ""
                }
                .onFailure { tripMessage.value = (it as? ApiException)?.message ?: "Sin conexión: mostramos lo último que supimos." }
            delay(15_000)
        }
    }
    // Asks once per composition whether a newer release exists; a non-null result opens the update
    // dialog.
    LaunchedEffect(Unit) { UpdateSetter(release, Updater.check(context)) }
    DisposableEffect(lifecycleOwner) { lifecycleEffect(lifecycleOwner, context, release, needsInstallPermission) }

    // What MainActivity hands over: the SOS from the tile, a point to show, a trip to follow.
    val command = IntentCommandValue(AppIntents.command)
    // Also keyed on the map: a Show command that arrives before the map returns without consuming
    // and runs again once the map is set.
    LaunchedEffect(command, map.value) {
        when (command) {
            is AppIntents.Command.Sos -> sosNow(context, haptics, navSession, scope, navLoc, command.source)
            is AppIntents.Command.Show -> {
                if (map.currentMap() == null) return@LaunchedEffect
                // The intro is marked done so that a later style load does not pull the camera
                // away from the point being shown.
                introDone.setIntroDone(true)
                following.setFollowing(false)
                cameraTo(map, Location("intent").apply { latitude = command.lat; longitude = command.lon }, 16.0, 800)
            }
            is AppIntents.Command.Follow -> {
                // Switching to another trip code drops the old view, so the card does not show the
                // previous trip's data while the first request is under way.
                if (tripCode.value != command.code) TripViewSetter(tripView, null)
                tripCode.value = command.code
                writeTripSheetOpen(tripSheetOpen, true)
            }
            null -> return@LaunchedEffect
        }
        // Consumed only after handling; a null command and a Show without a map return earlier and
        // leave the command pending.
        AppIntents.consume()
    }

    ShakeToReport(settings.shakeToReport)

    Box(Modifier.fillMaxSize()) {
        // The factory hands back the remembered MapView, so the map is created once even if the
        // AndroidView is recreated.
        AndroidView(factory = { MapViewFactory(mapView, it) }, modifier = Modifier.fillMaxSize())

        Column(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AnimatedVisibility(SosStateValue(sosState).active) { sosBannerContent(context, sosState, toasts) }
            val session = navSession.value
            // During a trip the nav banner takes the search bar's place.
            if (session != null) {
                NavBanner(navState.value, rerouting.value, session.destName)
            } else {
                SearchBar(
                    query = searchQuery.currentQuery(),
                    suggestions = suggestions.currentPlaces(),
                    loading = searching.isSearching() || routing.isRouting(),
                    place = place.currentPlace(),
                    onQuery = { onSearchQueryChange(searchQuery, it) },
                    onPick = { onPlacePicked(focus, haptics, place, suggestions, searchIssue, it) },
                    onClear = { onClearRoute(focus, place, routePlan, searchQuery, suggestions, routeError, searchIssue) },
                    onFocus = { onPanelToggle(panelOpen, it) },
                    focusRequester = focusRequester,
                    savedPlaces = remember(settings.placesVersion) { settings.places },
                    issue = searchIssue.currentIssue(),
                    onIssueAction = { onSearchSubmit(searchCount) },
                )
            }
            // The banner shows when the base tiles fail or the server is offline; its text tells
            // the two apart.
            AnimatedVisibility(isBaseMapBroken(baseMapBroken) || !isOnline(online)) {
                OfflineBannerContent(haptics, baseMapBroken, online, retryCount, tapCount)
            }
            if (readTripSheetOpen(tripSheetOpen)) {
                // The card shows the last trip view and, when set, the last error message; closing
                // it stops the polling loop above.
                TripFollowCard(
                    readTripView(tripView),
                    readTripMessage(tripMessage).ifEmpty { null },
                    onCall123 = { dialEmergency(context) },
                    onClose = { writeTripSheetOpen(tripSheetOpen, false) },
                )
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AnimatedVisibility(rewardToast.value != null, Modifier.align(Alignment.CenterHorizontally)) {
                CountBanner(rewardToast, this)
            }
            // Two rows, so that the SOS button always keeps its full size: the legend and "Reportar"
            // above; below, the location chip takes what the readiness chip and SOS leave.
            if (!navigating) Row(verticalAlignment = Alignment.CenterVertically) {
                LegendPill(onClick = { expandRiskPanel(haptics, showLegend) })
                Spacer(Modifier.weight(1f))
                SmallPillButton("＋ Reportar", Palette.amber) {
                    requestVerifiedReport(haptics, showReport, store, verifyReason, verifyAction)
                }
            }
            // The locate chip takes the width left over, so the readiness chip and the SOS button
            // keep their own size.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    LocateChip(
                        permissionGranted, location != null, following.value, permissionDenied,
                        onLocate = { requestLocation(permissionLauncher, permissionDeniedState, context) },
                        onRecenter = { recenterClick(haptics, locationState, following, map) },
                    )
                }
                // The readiness chip shows only while something is not ready; tapping it opens the
                // readiness sheet.
                if (!readiness.allReady) ReadinessChip(readiness) { showReadiness.value = true }
                SosButton(56.dp, 15.sp, readiness) { triggerSosButton(context, haptics, navSession, scope, navLoc) }
            }
            // Only the head of the queue is shown; the timer above advances it.
            AnimatedVisibility(toasts.isNotEmpty()) { ToastRow(toasts.firstOrNull(), Palette.mint) }
            AnimatedVisibility(undoable.value != null) {
                // The bar also gets the last entry, so it keeps its content while it animates out.
                UndoBar(lastUndoable, scope, store, gamification, haptics, undoable, rewardCount, reportsVersion, toasts, this)
            }
            val session = navSession.value
            val dest = place.currentPlace()
            // Three cases for the lower area: a running trip shows the nav dock, a chosen
            // destination shows the route sheet, and otherwise the bottom panel shows.
            if (session != null) {
                NavDock(
                    navState.value, session.destName,
                    arrivalClock(navState.value?.remainingMin ?: session.geom.route.minutes),
                    settings.contacts.size, session.trip?.url,
                    onReport = { onReportClick(showReport, store, verifyReason, verifyAction) },
                    onSos = { triggerSosFromMenu(context, haptics, navSession, scope, navLoc) },
                    onEnd = {
                        endNavigationClick(
                            context, focus, place, routePlan, searchQuery, suggestions, routeError,
                            searchIssue, locationState, following, map,
                        )
                    },
                    onPocket = { dimmed = true },
                )
            } else if (dest != null) {
                RouteSheet(
                    routePlan.currentPlan(), routing.isRouting(), routeError.currentRouteError(), routeMode.value,
                    selectedRoute.selectedIndex(),
                    onMode = { routeMode.value = it },
                    onSelect = { selectRoute(selectedRoute, haptics, it) },
                    onClose = {
                        clearRouteAndFrame(
                            focus, place, routePlan, searchQuery, suggestions, routeError, searchIssue,
                            locationState, following, map,
                        )
                    },
                    onGo = {
                        startNavigationClick(
                            focus, context, notifPermission, settings, scope, routePlan, selectedRoute, place,
                            haptics, routeMode, showCues, locationState, toasts,
                        )
                    },
                    onRetry = { retryRoute(routeRetry) },
                    contactName = settings.contacts.takeIf { it.isNotEmpty() }?.let { Words.contactNames(it) },
                    notify = settings.announceTrips,
                    onNotifyChange = { toggleAnnounce(settings, haptics, it) },
                    onAddContact = { onNeedsAction(showReadiness, setupPing, showProfile) },
                )
            } else {
                // Reports within 2 km of here, recomputed when reports change or the point moves;
                // the live counter and its toast use this list.
                val live = remember(reportsVersion.intValue, here) {
                    store.visible(System.currentTimeMillis())
                        .filter { HexGrid.distanceM(here.latitude, here.longitude, it.lat, it.lon) <= 2000.0 }
                }
                // The 24 hourly risk values for this point. When all 24 are equal, the timeline is
                // flagged as having no live data. Example: [0.3]×24 gives one distinct value, so
                // the flag is false; any change across the day makes it true.
                val hours = remember(officialReady.value, here) {
                    List(24) { h -> BaseRisk.riskAt(here.latitude, here.longitude, h).toFloat() }
                }
                // Hidden while the search panel is open, so the suggestions have room.
                AnimatedVisibility(!panelOpen.value) {
                    BottomPanel(
                        gamification,
                        BaseRisk.riskOrNull(here.latitude, here.longitude, nowHour) != null,
                        live, rewardCount,
                        Areas.get(BaseRisk.areaIdAt(here.latitude, here.longitude)),
                        shownHour, previewHour, hours.distinct().size > 1, hours, nowHour,
                        officialReady, loadingMap,
                        onRingClick = { openProfile(haptics, showProfile) },
                        ringSemantics = { setProfileSemantics(this) },
                        ringContent = { LevelEmoji(gamification) },
                        onPlaceClick = { updateZone(here, store, zoneInfo) },
                        modeTransition = { fadeTransition(this) },
                        modeContent = { line -> AnimatedLine(previewHour, this, line) },
                        onLiveCounterClick = { showNearbyToast(live, toasts) },
                        previewBadge = { NowButton(previewHour, this) },
                        onSelectHour = { onIndexChange(previewHour, haptics, it) },
                    )
                }
            }
        }

        // Drawn only while the animation is past 0; fireBurst snaps it back to 0 at the end, which
        // removes it.
        if (burst.value > 0f) Burst(burst.value, burstColor.value, Modifier.fillMaxSize())
        AnimatedVisibility(levelUp.value != null, enter = fadeIn(), exit = fadeOut()) { LevelUpCard(levelUp) }
        AnimatedVisibility(arrival.value != null, enter = fadeIn(), exit = fadeOut()) {
            // A tap clears arrival, which fades the overlay out.
            ArrivedOverlay(arrival.value) { ArrivalSetter(arrival, null) }
        }
        // The profile slides in from one full height below and leaves the same way.
        AnimatedVisibility(
            showProfile.value,
            enter = slideInVertically(initialOffsetY = ProfileSlideOffset) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = ProfileSlideOffset) + fadeOut(),
        ) {
            profileAnimContent(gamification, store, settings, context, profileTap, showProfile, profileDelay, toasts, setupPing)
        }
        // Dismissing sends the seen acknowledgement in the background and adds the trip to
        // hiddenLocal, so the 30 s poll does not show it again; confirming does the same through
        // confirmAlert.
        sheetAlert.value?.let { a ->
            ContactAlertScreen(
                a, settings.myName,
                onComing = { confirmAlert(a, scope, hiddenLocal, sheetAlert, settings, toasts) },
                onCall123 = { alertDialLaunch(scope, context, a, settings) },
                onDismiss = {
                    alertSyncLaunch(scope, a, settings, toasts)
                    hiddenLocal.value = hiddenLocal.value + a.tripId
                    AlertSetter(sheetAlert, null)
                },
            )
        }
        // Headphone status is checked again on every recomposition while the overlay is up.
        if (dimmed) PocketOverlay(navState.value, headphonesOn(context)) { dimmed = false }
    }

    // Sheets and dialogs.
    zoneInfo.value?.let { ZoneSheet(it, { clearZoneOnDismiss(zoneInfo) }, { clearZoneAndShow(zoneInfo, showLegend) }) }
    if (showLegend.value) LegendSheet { hideLegend(showLegend) }
    // Reports from this sheet go at the GPS fix when one exists, because reportAtGps is passed as
    // true, and otherwise at the map's centre.
    if (showReport.value) {
        ReportSheet(reportSheet, { writeShowReport(showReport, false) }) { t ->
            onReportTypeChosen(
                scope, true, store, haptics, gamification, nowHour, locationState, map, showReport,
                reportsVersion, calm, burstColor, burst, rewardCount, rewardToast, toasts, levelUp, undoable, t,
            )
        }
    }
    // Vote dialog for the tapped report; the user's own reports only get a close button.
    selectedReport.currentReport()?.let { r ->
        AlertDialog(
            onDismissRequest = { dismissSelected(selectedReport) },
            confirmButton = {
                voteButtons(
                    r, scope, store, gamification, selectedReport, calm, toasts, reportsVersion, rewardCount,
                    rewardToast, levelUp, burstColor, r.mine, burst, verifyReason, verifyAction,
                )
            },
            title = { ReportSheetTitle(r) },
            text = { ReportSheetBody(r, r.mine, System.currentTimeMillis()) },
            containerColor = Palette.ink2,
        )
    }
    // Each action closes the sheet first; onChanged bumps readinessTick so the checklist is
    // recomputed.
    if (showReadiness.value) {
        SosReadinessSheet(
            readiness, settings,
            onDismiss = { hideReadinessSheet(showReadiness) },
            onChanged = { incrementCounter(readinessTick) },
            onVerifyEmail = { onVerifyNeeded(showReadiness, readinessTick, store, verifyReason, verifyAction) },
            onAddContacts = { onNeedsAction(showReadiness, setupPing, showProfile) },
            onAskConfirm = { launchConfirmInvites(scope, showReadiness, settings, readinessTick, toasts) },
            onDrill = { onDrillToggled(context, showReadiness, true) },
        )
    }
    if (showCues.value) CuesDialog { onCuesLearned(settings, showCues) }
    // Seconds left until the check-in deadline, never below zero. Example: a deadline 45 500 ms
    // away gives 45; a deadline already passed gives 0.
    checkIn.value?.let { (reason, deadline) ->
        CheckInDialog(
            ((deadline - System.currentTimeMillis()) / 1000).toInt().coerceAtLeast(0), reason,
            onOk = { onCheckInOk(toasts) },
            onHelp = { onCheckInSos(context, haptics, navSession, scope, navLoc) },
        )
    }
    // Shown while an action waits for verification; verifying runs that action, and dismissing
    // drops it.
    verifyAction.value?.let { action ->
        EmailVerifyDialog(
            store, settings, verifyReason.value.orEmpty(),
            onDismiss = { clearPendingAction(verifyAction) },
            onVerified = { onEmailVerified(action, verifyAction, toasts) },
        )
    }
    // Shown while a release is pending; the download flag, progress and install-permission flag
    // drive the dialog's state.
    readRelease(release)?.let { r ->
        UpdateDialog(
            r, readFlag(downloading), readFloat(progress), readFlag(needsInstallPermission),
            onUpdate = { startUpdateDownload(scope, downloading, context, r, progress, needsInstallPermission, release, toasts) },
            onGrantPermission = { requestInstall(context) },
            onLater = { skipRelease(context, r, release) },
        )
    }
    ReportProblemDialog()
}

/**
 * True only when the permission is currently granted to the app.
 */
private fun granted(context: Context, p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

// Once permanently denied, the request opens the app's system settings instead.
private fun askLocation(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionDenied: MutableState<Boolean>,
    context: Context,
) {
    if (permissionDenied.value) {
        // The settings launch is wrapped because the intent may find no activity; the new-task
        // flag is needed when the context is not an activity.
        runCatching {
            context.startActivity(
                Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    } else {
        // Both are requested together, so the user can grant either precise or approximate
        // location.
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}

// Base risk, area and visible reports within 500 m of a point.
private fun zoneAt(store: ReportStore, lat: Double, lon: Double): ZoneInfo {
    // Risk uses the real current hour, not the hour previewed on the timeline.
    val nowMs = System.currentTimeMillis()
    val risk = BaseRisk.riskOrNull(lat, lon, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
    val area = Areas.get(BaseRisk.areaIdAt(lat, lon))
    // Keeps reports within 500 m of the point, among those visible now.
    val nearby = store.visible(nowMs).filter {
        HexGrid.distanceM(
            lat, lon, it.lat, it.lon
        ) <= 500.0
    }
    return ZoneInfo(lat, lon, risk, area, nearby)
}

private fun applyReward(
    calm: Boolean,
    xpVersion: MutableIntState,
    xpFloat: MutableState<String?>,
    scope: CoroutineScope,
    toasts: SnapshotStateList<Pair<String, Color>>,
    levelUp: MutableState<Gamification.Level?>,
    reward: Gamification.Reward,
) {
    // The ring key is bumped even in calm mode; only the floating text depends on calm.
    xpVersion.intValue += 1
    if (!calm) xpFloat.value = "+${reward.xp} XP"
    // Only the first new badge is announced, 700 ms after the reward, so it comes after the XP
    // text.
    reward.newBadges.firstOrNull()?.let { b ->
        scope.launch {
            delay(700)
            showToast(
                toasts,
                "Insignia: ${b.emoji} ${b.name}",
                Palette.violet
            )
        }
    }
    // The level-up arrives 900 ms after the reward, after the badge toast. Example: a reward with
    // two badges and a level-up shows the first badge at 700 ms and the level at 900 ms; the
    // second badge is not announced.
    reward.leveledUp?.let { lv ->
        scope.launch {
            delay(900)
            if (calm) {
                showToast(toasts, "Nuevo nivel: ${lv.emoji} ${lv.name}", Palette.violet)
            } else {
                levelUp.value = lv
            }
        }
    }
}

/** Bogotá, the fallback point when there is neither a GPS fix nor a map camera. */
private val BOGOTA = LatLng(4.653300, -74.083600)

/** Sets the burst colour to [color] and plays the burst animation once. Skipped in calm mode. */
private fun fireBurst(
    calm: Boolean,
    scope: CoroutineScope,
    colorState: MutableState<Color>,
    burst: Animatable<Float, AnimationVector1D>,
    color: Color,
) {
    // In calm mode the colour is also left unchanged.
    if (calm) return
    // The colour is set before the animation starts, so the burst draws in the new colour from its
    // first frame.
    colorState.setColor(color)
    scope.launch {
        // Snapping to 0 first restarts a burst that is already running; the final snap to 0 stops
        // the overlay from being drawn.
        burst.snapTo(0f)
        burst.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        burst.snapTo(0f)
    }
}

private fun MutableIntState.resumeCount(): Int = intValue

private fun isFlagSet(flag: MutableState<Boolean>): Boolean = flag.value

/**
 * Forwards lifecycle events to the map view and updates location permission and resume state; the
 * observer is removed when the effect is disposed.
 */
private fun DisposableEffectScope.observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    mapView: MapView,
    context: Context,
    locationGrantedState: MutableState<Boolean>,
    awaitingFix: MutableState<Boolean>,
    resumeCount: MutableIntState,
    layers: MutableState<MapLayers?>,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            // The MapView has no lifecycle of its own inside Compose, so each activity event is
            // forwarded to it.
            Lifecycle.Event.ON_START -> mapView.onStart()
            Lifecycle.Event.ON_RESUME -> {
                mapView.onResume()
                // Location permission may have changed while paused: pick it up.
                val nowGranted = granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                // Written only when the grant actually changed, so the location effect keyed on it
                // does not restart on every resume.
                if (nowGranted != locationGrantedState.locationGranted()) {
                    locationGrantedState.setLocationGranted(nowGranted)
                    if (nowGranted) awaitingFix.setAwaitingFix(false)
                }
                // The bump restarts the loops and the readiness check keyed on resumeCount.
                resumeCount.setResumeCount(resumeCount.resumeCount() + 1)
            }
            Lifecycle.Event.ON_PAUSE -> mapView.onPause()
            Lifecycle.Event.ON_STOP -> mapView.onStop()
            Lifecycle.Event.ON_DESTROY -> {
                // The layers' pulse is stopped before the map view is destroyed.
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

/**
 * Flies the camera to a point with a 28° tilt and north up; it does nothing while the map is not
 * ready.
 */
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
    // Without a fix nothing changes, and following stays as it was.
    val fix = location.currentLocation() ?: return
    following.setFollowing(true)
    // Zoom never drops below 14.8. Example: at zoom 12 the camera flies to 14.8; at 16 it keeps
    // 16; with no camera position it uses 15.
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
    // The previous layers are stopped before being replaced, so their pulse does not keep running
    // on the discarded style.
    layers.currentLayers()?.stop()
    pendingStyle[0] = null
    // The layers start from the current reports; the pulse reads the discreet setting through the
    // lambda each time it runs.
    layers.setLayers(
        MapLayers(context, style, reports.geoJson(System.currentTimeMillis()))
            .also { it.startPulse { settings.discreet } },
    )
    // After the intro, style loads leave the camera where the user has it.
    if (introDone.isIntroDone()) return
    val fix = location.currentLocation()
    // A fix within 40 km of Bogotá starts following at zoom 15 over 2 s. Otherwise the camera
    // flies to Bogotá at zoom 12.4 over 2.2 s and introDone stays false, so the next style load
    // tries again.
    if (fix != null && nearBogota(fix)) {
        introDone.setIntroDone(true)
        following.setFollowing(true)
        cameraTo(map, fix, 15.0, 2000)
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
    // Every style loaded through here counts as fresh, so onStyle resets the route selection and
    // the pin toggle.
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

private fun MutableState<String?>.currentRouteError(): String? = value

private fun MutableIntState.requestId(): Int = intValue

private fun MutableState<String?>.currentRouteHint(): String? = value

private fun MutableIntState.versionId(): Int = intValue

/**
 * Resets search and route to the empty state and drops keyboard focus.
 */
private fun clearRoute(
    searchFocusManager: FocusManager,
    place: MutableState<Api.Place?>,
    routePlan: MutableState<Api.RoutePlan?>,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<Api.Place>>,
    routeError: MutableState<String?>,
    searchIssue: MutableState<SearchIssue?>,
) {
    // Clearing the place stops route requests, and clearing the plan removes the drawn routes,
    // through the effects keyed on them.
    place.setPlace(null)
    routePlan.setPlan(null)
    searchQuery.setQuery("")
    suggestions.setPlaces(emptyList())
    routeError.setRouteError(null)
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
    // On only while active and not suppressed.
    view.keepScreenOn = active && !suppressed.isKeepAwakeSuppressed()
    // Dispose also runs before each rerun on a key change, so the flag is recomputed from scratch
    // each time.
    return onDispose { view.keepScreenOn = false }
}

/** Clock time ("HH:mm") [minutes] from now. */
private fun arrivalClock(minutes: Int): String {
    // Local time plus the given minutes, formatted as HH:mm. Example: at 23:50 with 25 minutes the
    // result is 00:15, because Calendar rolls the day over.
    val arrival = Calendar.getInstance()
    arrival.add(Calendar.MINUTE, minutes)
    return String.format("%02d:%02d", arrival.get(Calendar.HOUR_OF_DAY), arrival.get(Calendar.MINUTE))
}

// After a trip: follow the user again if near Bogota, otherwise ease out over the current target.
private fun afterTripCamera(
    location: MutableState<Location?>,
    following: MutableState<Boolean>,
    map: MutableState<MapLibreMap?>,
) {
    // With a fix near Bogotá, the camera recenters and follows again.
    val fix = location.currentLocation()
    if (fix != null && nearBogota(fix)) {
        recenter(location, following, map)
        return
    }
    val maplibreMap = map.currentMap() ?: return
    // Otherwise the camera eases over its current target to zoom 13.5, tilt 28° and north up in
    // 700 ms; following is left as it was.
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

/**
 * Starts a trip on the selected route. The local session and the service start at once, and the
 * shared trip is created on the server afterwards in the background.
 */
@Suppress("LongParameterList")
private fun startNavigation(
    focus: FocusManager,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    settings: Settings,
    scope: CoroutineScope,
    routePlanState: MutableState<Api.RoutePlan?>,
    selectedRouteState: MutableIntState,
    destinationState: MutableState<Api.Place?>,
    haptics: Haptics,
    routeModeState: MutableState<String>,
    showCuesState: MutableState<Boolean>,
    deviceLocState: MutableState<Location?>,
    toasts: SnapshotStateList<Pair<String, Color>>,
) {
    // Returns when there is no plan or the selected index is past the end of the list.
    val route = routePlanState.value?.routes?.getOrNull(selectedRouteState.intValue)
        ?: return
    val destinationPlace = destinationState.value ?: return
    focus.clearFocus()
    buzz(haptics, HapticFeedbackType.LongPress)
    // Notification permission is a runtime permission only from Android 13; the request is fired
    // and not waited for.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // The start time identifies this session, so the background part can tell whether it is still
    // the session running.
    val startedAt = System.currentTimeMillis()
    // The trip reference starts as null and is attached once the server answers.
    NavSession.start(
        NavSession.Session(
            Navigation.RouteGeom(route),
            destinationPlace.name,
            destinationPlace.lat,
            destinationPlace.lon,
            routeModeState.value,
            null,
            startedAt,
        ),
    )
    NavigationService.start(context)
    // Until the navigation cues are learned, show their explanation.
    if (!settings.cuesLearned) {
        showCuesState.value = true
    }
    // Share the trip with the saved contacts; they are only notified when
    // trip announcements are on and there is someone to notify.
    val contacts = settings.contacts
    val names = Words.contactNames(contacts)
    // Contacts are announced only when the setting is on and there is at least one contact.
    val announce = settings.announceTrips && contacts.isNotEmpty()
    scope.launch {
        val trip = runCatching {
            Api.createTrip(
                destinationPlace.name,
                destinationPlace.lat,
                destinationPlace.lon,
                route.minutes,
                routeModeState.value,
                route.coords,
                contacts,
                settings.myName,
                announce,
            )
        }.getOrNull()
        // If the session ended or was replaced while the trip was being created,
        // end the stray trip on the server and stop here.
        if (trip != null) {
            val live = NavSession.session.value
            // If the session ended or another one started while the trip was being created, the
            // server trip is ended with the way the session ended, or as "cancelled" when that is
            // unknown.
            if (live == null || live.startedAt != startedAt) {
                val at = deviceLocState.value
                runCatching {
                    Api.endTrip(trip.trip, NavSession.endedAs ?: "cancelled", at?.latitude, at?.longitude)
                }
                return@launch
            }
        }
        // Toast choice with three contacts and announcing on: 3 of 3 sent reads "pueden seguirte
        // en vivo"; 1 of 3 reads "Le avisamos a 1 de 3 contactos"; 0 sent reads "No pudimos
        // escribirle" in amber. With no contacts, or with announcing off, the text says so in
        // mint.
        if (trip != null) {
            NavSession.attachTrip(trip.trip)
            showToast(
                toasts,
                when {
                    contacts.isEmpty() ->
                        "Navegando. Agrega contactos en Ajustes para que te acompañen en vivo."
                    !announce ->
                        "Navegando. Si algo sale mal, avisamos a $names."
                    trip.smsSent >= trip.smsTotal ->
                        "$names ya ${if (contacts.size == 1) "puede" else "pueden"} seguirte en vivo."
                    trip.smsSent > 0 ->
                        "Le avisamos a ${trip.smsSent} de ${trip.smsTotal} contactos. Seguimos atentos."
                    else ->
                        "No pudimos escribirle a $names. Navegando igual."
                },
                if (contacts.isNotEmpty() && announce && trip.smsSent == 0) {
                    Palette.amber
                } else {
                    Palette.mint
                },
            )
        } else {
            // When creation fails, navigation goes on without a shared trip.
            showToast(
                toasts,
                "Sin conexión con el servidor: navegas, pero sin trayecto compartido.",
                Palette.amber,
            )
        }
    }
}

// Stops the navigation service, clears the route and search, and resets the camera after the trip.
@Suppress("LongParameterList")
private fun endNavigation(
    context: Context,
    focus: FocusManager,
    destinationState: MutableState<Api.Place?>,
    routePlanState: MutableState<Api.RoutePlan?>,
    queryState: MutableState<String>,
    resultsState: MutableState<List<Api.Place>>,
    routeErrorState: MutableState<String?>,
    searchIssueState: MutableState<SearchIssue?>,
    deviceLocState: MutableState<Location?>,
    followingState: MutableState<Boolean>,
    mapState: MutableState<MapLibreMap?>,
) {
    // The service is asked to stop through its stop action.
    context.startService(Intent(context, NavigationService::class.java).setAction(NavigationService.ACTION_STOP))
    clearRoute(
        focus, destinationState, routePlanState, queryState,
        resultsState, routeErrorState, searchIssueState,
    )
    afterTripCamera(deviceLocState, followingState, mapState)
}

// Runs the action right away for verified users; otherwise keeps it pending
// together with the reason until verification.
private fun needVerified(
    store: ReportStore,
    verifyReasonState: MutableState<String?>,
    verifyActionState: MutableState<(() -> Unit)?>,
    reason: String,
    action: () -> Unit,
) {
    // Only one action can be pending: a second call while unverified replaces the first reason and
    // action.
    if (store.isVerified) {
        action()
        return
    }
    verifyReasonState.value = reason
    verifyActionState.value = action
}

// Alerts the contacts following the current trip, if any, and fires the silent SOS.
private fun sosNow(
    context: Context,
    haptics: Haptics,
    navSessionState: State<NavSession.Session?>,
    scope: CoroutineScope,
    navLocState: State<Location?>,
    reason: String,
) {
    // Contacts following the current trip are alerted only when a trip is attached; that request
    // runs in the background, and a failure is ignored.
    buzz(haptics, HapticFeedbackType.LongPress)
    navSessionState.value?.trip?.let { trip ->
        scope.launch {
            runCatching {
                Api.alertTrip(trip, "pulsó SOS", navLocState.value?.latitude, navLocState.value?.longitude)
            }
        }
    }
    // The silent SOS fires at once, whether or not there is a trip, without waiting for the alert
    // request.
    SilentSos.trigger(context, reason)
}

// ---------- Toast flotante ----------

@Composable
private fun ToastRow(toast: Pair<String, Color>?, accent: Color, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = modifier.glass(shape, true)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the queue is empty during the exit animation, the dot falls back to the accent
        // colour.
        Box(Modifier.size(8.dp).clip(CircleShape).background(toast?.second ?: accent))
        Spacer(Modifier.width(10.dp))
        // Animating on the text makes consecutive toasts crossfade inside the row instead of the
        // whole row leaving and entering again.
        AnimatedContent(
            targetState = toast?.first ?: "",
            transitionSpec = { toastTransition() },
            label = "toast",
        ) { msg -> Text(msg, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
    }
}

/**
 * Fades in over 220 ms and out over 150 ms.
 */
private fun AnimatedContentTransitionScope<String>.toastTransition() =
    fadeIn(tween(220)) togetherWith fadeOut(tween(150))

private fun onReportClick(
    showReport: MutableState<Boolean>,
    store: ReportStore,
    verifyReason: MutableState<String?>,
    verifyAction: MutableState<(() -> Unit)?>,
) {
    // The lambda is the only path here that sets showReport. needVerified decides whether and when
    // it runs, and it receives verifyAction.
    needVerified(
        store,
        verifyReason,
        verifyAction,
        "Para reportar pedimos un correo verificado (nunca la cédula). Así frenamos bots y trolls.",
    ) { showReport.value = true }
}

/**
 * RouteSheet's "go" action.
 */
private fun startNavigationClick(
    focus: FocusManager,
    context: Context,
    notifPermission: ManagedActivityResultLauncher<String, Boolean>,
    settings: Settings,
    scope: CoroutineScope,
    routePlanState: MutableState<Api.RoutePlan?>,
    selectedRouteState: MutableIntState,
    destinationState: MutableState<Api.Place?>,
    haptics: Haptics,
    routeModeState: MutableState<String>,
    showCuesState: MutableState<Boolean>,
    deviceLocState: MutableState<Location?>,
    toasts: SnapshotStateList<Pair<String, Color>>,
) {
    startNavigation(
        focus,
        context,
        notifPermission,
        settings,
        scope,
        routePlanState,
        selectedRouteState,
        destinationState,
        haptics,
        routeModeState,
        showCuesState,
        deviceLocState,
        toasts,
    )
}

/**
 * The nav dock's "end" action.
 */
private fun endNavigationClick(
    context: Context,
    focus: FocusManager,
    destinationState: MutableState<Api.Place?>,
    routePlanState: MutableState<Api.RoutePlan?>,
    queryState: MutableState<String>,
    resultsState: MutableState<List<Api.Place>>,
    routeErrorState: MutableState<String?>,
    searchIssueState: MutableState<SearchIssue?>,
    deviceLocState: MutableState<Location?>,
    followingState: MutableState<Boolean>,
    mapState: MutableState<MapLibreMap?>,
) {
    endNavigation(
        context,
        focus,
        destinationState,
        routePlanState,
        queryState,
        resultsState,
        routeErrorState,
        searchIssueState,
        deviceLocState,
        followingState,
        mapState,
    )
}

/**
 * RouteSheet's close action: clears the route and moves the camera as after a trip.
 */
private fun clearRouteAndFrame(
    focus: FocusManager,
    place: MutableState<Api.Place?>,
    routePlan: MutableState<Api.RoutePlan?>,
    searchQuery: MutableState<String>,
    suggestions: MutableState<List<Api.Place>>,
    routeError: MutableState<String?>,
    searchIssue: MutableState<SearchIssue?>,
    userLoc: MutableState<Location?>,
    followUser: MutableState<Boolean>,
    mapState: MutableState<MapLibreMap?>,
) {
    clearRoute(
        focus,
        place,
        routePlan,
        searchQuery,
        suggestions,
        routeError,
        searchIssue,
    )
    afterTripCamera(userLoc, followUser, mapState)
}

/**
 * A light haptic, then the legend sheet opens.
 */
private fun expandRiskPanel(
    haptics: Haptics,
    showLegend: MutableState<Boolean>,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    showLegend.value = true
}

/**
 * Main SOS button; it reports the reason "boton".
 */
private fun triggerSosButton(
    context: Context,
    haptics: Haptics,
    navSession: State<NavSession.Session?>,
    scope: CoroutineScope,
    navLoc: State<Location?>,
) {
    sosNow(context, haptics, navSession, scope, navLoc, "boton")
}

private fun resetAndShowTrip(
    tripIndex: MutableIntState,
    showTripSheet: MutableState<Boolean>,
) {
    tripIndex.intValue = 1
    showTripSheet.value = true
}

private fun requestLocation(
    locationPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionDenied: MutableState<Boolean>,
    context: Context,
) {
    askLocation(locationPermLauncher, permissionDenied, context)
}

/**
 * The announce setting is saved at once and read by the next startNavigation.
 */
private fun toggleAnnounce(
    settings: Settings,
    haptics: Haptics,
    on: Boolean,
) {
    settings.announceTrips = on
    buzz(haptics, HapticFeedbackType.TextHandleMove)
}

private fun openProfile(
    haptics: Haptics,
    showProfile: MutableState<Boolean>,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    showProfile.value = true
}

private fun clearSearchAndFrame(
    search: MutableState<String?>,
    userLoc: MutableState<Location?>,
    followUser: MutableState<Boolean>,
    mapState: MutableState<MapLibreMap?>,
) {
    search.value = null
    afterTripCamera(userLoc, followUser, mapState)
}

private fun triggerSosFromRisk(
    context: Context,
    haptics: Haptics,
    navSession: State<NavSession.Session?>,
    scope: CoroutineScope,
    navLoc: State<Location?>,
) {
    sosNow(context, haptics, navSession, scope, navLoc, "boton")
}

/**
 * A light haptic, then recenter, which does nothing without a fix.
 */
private fun recenterClick(
    haptics: Haptics,
    userLoc: MutableState<Location?>,
    followUser: MutableState<Boolean>,
    mapState: MutableState<MapLibreMap?>,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    recenter(userLoc, followUser, mapState)
}

/**
 * SOS from the nav dock; it reports the same reason as the main button.
 */
private fun triggerSosFromMenu(
    context: Context,
    haptics: Haptics,
    navSession: State<NavSession.Session?>,
    scope: CoroutineScope,
    navLoc: State<Location?>,
) {
    sosNow(context, haptics, navSession, scope, navLoc, "boton")
}

/**
 * ACTION_DIAL opens the dialer with 123 filled in and does not place the call; the new-task flag
 * lets it start from a context that is not an activity.
 */
private fun dialEmergency(context: Context) {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private fun longPressOpen(
    haptics: Haptics,
    morePanel: MutableState<Boolean>,
) {
    buzz(haptics, HapticFeedbackType.LongPress)
    morePanel.value = true
}

/**
 * Changing the index redraws the routes through the effect keyed on selectedRoute.
 */
private fun selectRoute(
    selectedRoute: MutableIntState,
    haptics: Haptics,
    i: Int,
) {
    selectedRoute.intValue = i
    buzz(haptics, HapticFeedbackType.TextHandleMove)
}

private fun updateSearch(
    suggestions: MutableState<String>,
    q: String,
) {
    suggestions.value = q
}

/**
 * Same gate as onReportClick, with text that also says viewing the map is free.
 */
private fun requestVerifiedReport(
    haptics: Haptics,
    showReport: MutableState<Boolean>,
    store: ReportStore,
    verifyReason: MutableState<String?>,
    verifyAction: MutableState<(() -> Unit)?>,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    needVerified(
        store,
        verifyReason,
        verifyAction,
        "Ver el mapa es gratis. Para reportar pedimos un correo verificado (nunca la cédula). Así frenamos bots y trolls.",
    ) { showReport.value = true }
}

/**
 * A bump reruns the route request for the same place and mode.
 */
private fun retryRoute(
    routeRetry: MutableIntState,
) {
    // No upper bound is applied here, so the retry count keeps growing with each call.
    routeRetry.intValue = routeRetry.intValue + 1
}

private fun riskDescription(
    hasRisk: Boolean,
    riskDensity: Double,
    desc: SemanticsPropertyReceiver,
) {
    desc.contentDescription =
        if (hasRisk) {
            "Riesgo aquí: ${RiskScale.word(riskDensity)}"
        } else {
            "Sin datos de riesgo aquí"
        }
}

private fun AnimatedContentTransitionScope<Int>.riskTransition() =
    (
        fadeIn() +
            slideInVertically { it / 2 }
        ) togetherWith
        (
            fadeOut() +
                slideOutVertically { -it / 2 }
            )

/// Full-screen arrival card: a scaled check chip over two bursts, with the
/// destination texts below. Tapping anywhere dismisses it.
@Composable
private fun AnimatedVisibilityScope.ArrivedOverlay(
    destination: Pair<String, String>?,
    onDismiss: () -> Unit,
) {
    // One-shot entrance animations: burst progress and check-chip scale.
    val anim = remember { Animatable(0f) }
    // The check chip starts at 40% of its size, and triggerPopAndConfetti animates it together
    // with the bursts once, when the overlay enters.
    val chipScale = remember { Animatable(0.4f) }
    LaunchedEffect(Unit) {
        triggerPopAndConfetti(chipScale, anim)
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xD905070A))
            .clickable { onDismiss() }
            .semantics { contentDescription = "Llegaste bien. ${destination?.second ?: ""}" },
        contentAlignment = Alignment.Center,
    ) {
        // Two bursts behind the chip.
        Burst(anim.value, Palette.mint, count = 44, seed = 21)
        // The second burst runs 15% ahead and is capped just below 1. Example: at 0.9 the first
        // burst is at 0.9 and the second at 0.999 instead of 1.035.
        Burst((anim.value * 1.15f).coerceAtMost(0.999f), Palette.sky, count = 24, seed = 5)

        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(112.dp)
                    .scale(chipScale.value)
                    .clip(CircleShape)
                    .background(Palette.mintGradient),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = Color(0xFF062A1C), fontSize = 58.sp, fontWeight = FontWeight.Black)
            }
            Text("Llegaste bien", color = Palette.text, fontSize = 34.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(top = 18.dp))
            Text(destination?.first ?: "", color = Palette.muted, fontSize = 15.sp, maxLines = 1)
            Text(destination?.second ?: "", color = Palette.mint, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp))
            Text("Toca para seguir", color = Palette.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 22.dp))
        }
    }
}

/// Sends the acknowledgement for an incoming alert in the background.
private fun alertSyncLaunch(
    scope: CoroutineScope,
    alert: Api.Alert, settings: Settings, toasts: SnapshotStateList<*>,
) {
    // Runs in the screen's scope, so it is cancelled if the screen leaves the composition.
    scope.launch { markAlertSeen(alert, settings) }
}

private fun alertDialLaunch(
    scope: CoroutineScope,
    ctx: Context, alert: Api.Alert, settings: Settings,
) {
    // The response goes out in the background while the dialer opens right away.
    scope.launch { respondCalled(alert, settings) }
    ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:123")))
}

/// Local full-screen alert confirmation: mark the trip confirmed, clear the
/// shown alert and report the confirmation in the background.
private fun confirmAlert(
    alertToConfirm: Api.Alert,
    scope: CoroutineScope,
    hiddenLocal: MutableState<Set<String>>,
    sheetAlert: MutableState<Api.Alert?>,
    settings: Settings,
    toasts: SnapshotStateList<Pair<String, Color>>,
) {
    // The trip is hidden locally before the server call, so the next poll does not bring the alert
    // back even if the call fails.
    hiddenLocal.value = hiddenLocal.value + alertToConfirm.tripId
    sheetAlert.value = null
    scope.launch { respondComing(alertToConfirm, settings) { showToast(toasts, it) } }
}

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
    xpFloat: MutableState<String?>,
    toasts: SnapshotStateList<Pair<String, Color>>,
    levelUp: MutableState<Gamification.Level?>,
    burstColor: MutableState<Color>,
    burst: Animatable<Float, AnimationVector1D>,
    saw: Boolean
) {
    // The dialog closes before the vote is sent.
    selected.value = null
    scope.launch {
        store.vote(r.id, saw)
            .onSuccess {
                // On success the reports redraw and a vote reward is granted; the burst plays only
                // for a "saw it" vote.
                reportsVersion.intValue = reportsVersion.intValue + 1
                applyReward(calm, xpVersion, xpFloat, scope, toasts, levelUp, game.onVote())
                if (saw) {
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
    // Title made of the report type's emoji and label.
    Text(report.type.emoji + " " + report.type.label, fontWeight = FontWeight.Black)
}

@Composable
private fun ReportSheetBody(report: Report, mine: Boolean, now: Long) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The report's age and its time left, both measured against the same now.
            Pill(Words.ago(report.createdAt, now), Palette.sky)
            Pill(Words.expiresIn(report.expiresAt, now), Palette.amber)
        }
        // Counts of confirmations and of people who saw nothing.
        Text(
            "Confirmaciones " + report.corroborations + " \u00b7 No vieron nada " + report.denials,
            color = Palette.muted,
            fontSize = 12.sp
        )
        // Coarse types add a note that their position is approximate.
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

// Buttons of the report dialog. Both vote buttons close the dialog and then
// ask for a verified e-mail before the vote is cast.
@Composable
private fun voteButtons(
    report: Report,
    scope: CoroutineScope,
    store: ReportStore,
    gamification: Gamification,
    selected: MutableState<Report?>,
    calm: Boolean,
    toasts: SnapshotStateList<Pair<String, Color>>,
    reportsVersion: MutableIntState,
    xpVersion: MutableIntState,
    xpFloat: MutableState<String?>,
    levelUp: MutableState<Gamification.Level?>,
    burstColor: MutableState<Color>,
    mine: Boolean,
    burst: Animatable<Float, AnimationVector1D>,
    dialogText: MutableState<String?>,
    dialogAction: MutableState<(() -> Unit)?>,
) {
    // On someone else's report each vote button goes through needVerified; on one's own report the
    // else branch offers only a close button.
    if (!mine) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The dialog closes before needVerified, so the verification dialog, when needed,
            // appears on its own; the vote is cast only once the action runs.
            TextButton(
                onClick = {
                    setSelectedReport(selected, null)
                    needVerified(store, dialogText, dialogAction, "Para confirmar reportes pedimos un correo verificado: así un bot no puede inflar ni hundir un reporte.") {
                        castVote(scope, selected, store, report, gamification, reportsVersion, calm, xpVersion, xpFloat, toasts, levelUp, burstColor, burst, saw = true)
                    }
                },
            ) {
                Text("Sí")
            }
            TextButton(
                onClick = {
                    setSelectedReport(selected, null)
                    needVerified(store, dialogText, dialogAction, "Para confirmar reportes pedimos un correo verificado: así un bot no puede inflar ni hundir un reporte.") {
                        castVote(scope, selected, store, report, gamification, reportsVersion, calm, xpVersion, xpFloat, toasts, levelUp, burstColor, burst, saw = false)
                    }
                },
            ) {
                Text("No")
            }
            // "No me fijé" closes the dialog without voting.
            TextButton(
                onClick = { setSelectedReport(selected, null) },
            ) {
                Text("No me fijé")
            }
        }
    } else {
        TextButton(onClick = { setSelectedReport(selected, null) }) {
            Text("Cerrar")
        }
    }
}

/**
 * True when any current output device is of one of these types, including any Bluetooth A2DP or
 * SCO device.
 */
private fun headphonesOn(ctx: Context): Boolean =
    ctx.getSystemService(AudioManager::class.java)
        .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .any { device ->
            device.type in setOf(
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_HEARING_AID,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            )
        }

/**
 * Amber dot, a message that takes the free width, and a "Reintentar" action that calls onRetry.
 */
@Composable
private fun OfflineBanner(text: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Row(
        modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp), strong = true).padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.amber))
        Spacer(Modifier.width(10.dp))
        Text(text, modifier = Modifier.weight(1f), color = Palette.text, fontSize = 12.sp, lineHeight = 15.sp)
        // The same interaction source drives the press scale and the click, and with no indication
        // a press shows only as the shrink.
        val source = rememberInteraction()
        Text(
            "Reintentar",
            modifier = Modifier
                .pressScale(source, 0.94f)
                .clip(CircleShape)
                .clickable(interactionSource = source, indication = null, onClick = onRetry)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            color = Palette.sky,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun LocateChip(hasPermission: Boolean, hasFix: Boolean, nearUser: Boolean, deniedForever: Boolean,
                       onLocate: () -> Unit, onRecenter: () -> Unit) {
    // 0 = hidden, 1 = ask for location, 2 = recenter on the user
    val mode = when { !hasPermission -> 1; !hasFix || nearUser -> 0; else -> 2 }
    AnimatedVisibility(visible = mode != 0, enter = fadeIn() + scaleIn(initialScale = 0.8f),
        exit = fadeOut() + scaleOut(targetScale = 0.8f)) {
        val interaction = rememberInteraction()
        Row(
            modifier = Modifier.pressScale(interaction, 0.94f).glass(CircleShape, strong = true)
                .clickable(interactionSource = interaction, indication = null) { if (mode == 1) onLocate() else onRecenter() }
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (mode == 1) "📍" else "◎", color = Palette.sky, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(8.dp))
            // With permission missing, the text tells a permanent denial (go to settings) apart
            // from a plain request.
            Text(
                when { mode == 1 && deniedForever -> "Activa tu ubicación en Ajustes"; mode == 1 -> "Activar mi ubicación"; else -> "Volver a mi ubicación" },
                color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Pill with a coral dot, the count and "en vivo"; its accessibility text includes the count only
 * when it is above 0.
 */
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
        // The dot dims to 35% when there are no live reports.
        val pulse = animateFloatAsState(if (count > 0) 1f else 0.35f, label = "dot").value
        Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.coral).alpha(pulse))
        Spacer(Modifier.width(7.dp))
        // Counts above 99 show as "99+"; a new value slides in from below while the old one leaves
        // upwards.
        AnimatedContent(count, transitionSpec = { (slideInVertically(tween(320)) { it } + fadeIn(tween(220))) togetherWith (slideOutVertically(tween(320)) { -it } + fadeOut(tween(220))) }, label = "cnt") { c -> Text(if (c > 99) "99+" else "$c", color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(4.dp))
        Text("en vivo", color = Palette.muted, fontSize = 11.sp)
    }
}

private fun notifyNearby(context: Context, report: Report, distanceM: Int) {
    val nm = context.getSystemService(NotificationManager::class.java)
    // Creating the channel again on each call does not reset it: an existing channel with this id
    // keeps its settings.
    val channel = NotificationChannel("nearby", "Reportes cerca de ti", NotificationManager.IMPORTANCE_HIGH)
    channel.enableVibration(true)
    nm.createNotificationChannel(channel)

    // The request code comes from the report id and falls in 8..263 (the low 8 bits of the hash
    // plus 8); the intent carries the report's coordinates for the Show command.
    val pi = PendingIntent.getActivity(
        context,
        (report.id.hashCode() and 0xFF) + 8,
        AppIntents.open(context, AppIntents.ACTION_SHOW)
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
    // The notification id falls in 80..1103 (the low 10 bits of the hash plus 80). The same report
    // always maps to the same id, so posting it again replaces the earlier notification.
    nm.notify((report.id.hashCode() and 0x3FF) + 80, notification)
}

private fun notifyContactAlert(context: Context, alert: Api.Alert) {
    val nm = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel("contact_alert", "Emergencias de contactos", NotificationManager.IMPORTANCE_HIGH).apply {
        enableVibration(true)
    }
    nm.createNotificationChannel(channel)

    // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking another copy.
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
    // A fixed id, so a newer contact alert replaces the previous notification.
    nm.notify(71, notification)
}

// Setters and readers for the state that MapScreen holds.
private val MapSetter: (MutableState<MapLibreMap?>, MapLibreMap?) -> Unit = { state: MutableState<MapLibreMap?>, value ->
    state.value = value
}

private val LayersStateSetter: (MutableState<MapLayers?>, MapLayers?) -> Unit = { state: MutableState<MapLayers?>, value ->
    state.value = value
}

private val PersonaSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val SegmentatedSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val CenterSetter: (MutableState<LatLng>, LatLng) -> Unit = { state: MutableState<LatLng>, value ->
    state.value = value
}

private val ZoomIntSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val LocationSetter: (MutableState<Location?>, Location?) -> Unit = { state: MutableState<Location?>, value ->
    state.value = value
}

private val CityTrendSetter: (MutableState<Socrata.CityTrend?>, Socrata.CityTrend?) -> Unit = { state: MutableState<Socrata.CityTrend?>, value ->
    state.value = value
}

private val TrendKeySetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val AlertSetter: (MutableState<Api.Alert?>, Api.Alert?) -> Unit = { state: MutableState<Api.Alert?>, value ->
    state.value = value
}

private val PressMyReportSetter: (MutableState<Set<String>>, Set<String>) -> Unit = { state: MutableState<Set<String>>, value ->
    state.value = value
}

private val PressMyRouteSetter: (MutableState<Set<String>>, Set<String>) -> Unit = { state: MutableState<Set<String>>, value ->
    state.value = value
}

private val PoiTapKeySetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val PoiTapSetter: (MutableState<ZoneInfo?>, ZoneInfo?) -> Unit = { state: MutableState<ZoneInfo?>, value ->
    state.value = value
}

private val CenterValue: (State<LatLng?>) -> LatLng? = { state: State<LatLng?> -> state.value }

private val PoiTripKeySetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val SearchQuerySetter: (MutableState<String>, String) -> Unit = { state: MutableState<String>, value ->
    state.value = value
}

private val LastUndoSetter: (MutableState<Undoable?>, Undoable?) -> Unit = { state: MutableState<Undoable?>, value ->
    state.value = value
}

private val ArrivalSetter: (MutableState<Pair<String, String>?>, Pair<String, String>?) -> Unit = { state: MutableState<Pair<String, String>?>, value ->
    state.value = value
}

private val ShownLevelSetter: (MutableState<Gamification.Level?>, Gamification.Level?) -> Unit = { state: MutableState<Gamification.Level?>, value ->
    state.value = value
}

private val EmptyActionSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val SelectedReportSetter: (MutableState<Report?>, Report?) -> Unit = { state: MutableState<Report?>, value ->
    state.value = value
}

private val FormResetSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val VoiceCitySetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val VoiceRequestSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val AlertRequestSetter: (MutableState<String?>, String?) -> Unit = { state: MutableState<String?>, value ->
    state.value = value
}

private val VoicePlacesSetter: (MutableState<List<Api.Place>?>, List<Api.Place>?) -> Unit = { state: MutableState<List<Api.Place>?>, value ->
    state.value = value
}

private val SearchIssueSetter: (MutableState<SearchIssue?>, SearchIssue?) -> Unit = { state: MutableState<SearchIssue?>, value ->
    state.value = value
}

private val PlaceIssueKeySetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val ChosenPlaceSetter: (MutableState<Api.Place?>, Api.Place?) -> Unit = { state: MutableState<Api.Place?>, value ->
    state.value = value
}

private val RoutePlanSetter: (MutableState<Api.RoutePlan?>, Api.RoutePlan?) -> Unit = { state: MutableState<Api.RoutePlan?>, value ->
    state.value = value
}

private val AuthStateSetter: (MutableState<String?>, String?) -> Unit = { state: MutableState<String?>, value ->
    state.value = value
}

private val AuthErrorSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val SignedInSetter: (MutableState<String?>, String?) -> Unit = { state: MutableState<String?>, value ->
    state.value = value
}

private val SignedAtSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val NavSessionValue: (State<NavSession.Session>) -> NavSession.Session = { state: State<NavSession.Session> -> state.value }

private val NavStateValueMap: (State<Navigation.State>) -> Navigation.State = { state: State<Navigation.State> -> state.value }

private val NavPausedValue: (State<Boolean>) -> Boolean = { state: State<Boolean> -> state.value }

private val NavFixValue: (State<Location?>) -> Location? = { state: State<Location?> -> state.value }

private val OfferedDestinationValue: (State<Pair<String, Long>?>) -> Pair<String, Long>? = { state: State<Pair<String, Long>?> -> state.value }

private val NavEventValue: (State<NavSession.Event?>) -> NavSession.Event? = { state: State<NavSession.Event?> -> state.value }

private val SosSessionSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val ExitSosSetter: (MutableState<(() -> Unit)?>, (() -> Unit)?) -> Unit = { state: MutableState<(() -> Unit)?>, value ->
    state.value = value
}

private val HopNoticeSetter: (MutableState<String?>, String?) -> Unit = { state: MutableState<String?>, value ->
    state.value = value
}

private val TripChromeSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val HopReportedSetter: (MutableState<String?>, String?) -> Unit = { state: MutableState<String?>, value ->
    state.value = value
}

private val TripViewSetter: (MutableState<Api.TripView?>, Api.TripView?) -> Unit = { state: MutableState<Api.TripView?>, value ->
    state.value = value
}

private val SaveTripNameSetter: (MutableState<String?>, String?) -> Unit = { state: MutableState<String?>, value ->
    state.value = value
}

/**
 * Reads the command state in composition, so a new command recomposes MapScreen.
 */
private val IntentCommandValue: (State<AppIntents.Command?>) -> AppIntents.Command? = { state: State<AppIntents.Command?> -> state.value }

private val AnimatedFloatValue: (State<Float>) -> Float = { state: State<Float> -> state.value }

private val SosStateValue: (State<SosSession.State>) -> SosSession.State = { state: State<SosSession.State> -> state.value }

private val UpdateSetter: (MutableState<Updater.Release?>, Updater.Release?) -> Unit = { state: MutableState<Updater.Release?>, value ->
    state.value = value
}

private val UpdateProgressSetter: (MutableFloatState, Float) -> Unit = { state: MutableFloatState, value ->
    state.floatValue = value
}

private val LiveCounterFloatValue: (State<Float>) -> Float = { state: State<Float> -> state.value }

// Slide offsets: from the full height below, and from the full height above.
private val ProfileSlideOffset: (Int) -> Int = { fullHeight: Int -> fullHeight }

private val NavSheetSpec: (Int) -> Int = { fullHeight: Int -> -fullHeight }

// Hands the already created map view to the AndroidView factory.
private val MapViewFactory: (MapView, Context) -> MapView = { view: MapView, _ -> view }

private val LiveCounterSemantics: (Int, SemanticsPropertyReceiver) -> Unit = { count: Int, receiver: SemanticsPropertyReceiver ->
    receiver.contentDescription = "$count reportes en vivo cerca"
}

// New count slides in from below while the old one slides out upwards.
private val LiveCounterTransition: AnimatedContentTransitionScope<Int>.() -> ContentTransform = {
    (slideInVertically { it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut())
}

/**
 * Pill-shaped text button with a 16% tint of its colour behind it; it shrinks to 90% while
 * pressed.
 */
@Composable
private fun SmallPillButton(text: String, color: Color, onClick: () -> Unit) {
    val interactionSource = rememberInteraction()
    Text(
        text,
        modifier = Modifier
            .pressScale(interactionSource, 0.90f)
            .clip(CircleShape)
            .background(color.copy(alpha = 0.16f))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 11.dp, vertical = 6.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Sends a report of type [t]: at the GPS fix when [reportAtGps] and a fix exists,
 * otherwise at the map's camera target, then rewards or shows the rejection.
 */
private fun submit(
    scope: CoroutineScope, reportAtGps: Boolean, store: ReportStore, haptics: Haptics, game: Gamification,
    nowHour: Int, deviceLoc: MutableState<Location?>, map: MutableState<MapLibreMap?>,
    showReport: MutableState<Boolean>, reportsVersion: MutableIntState, calm: Boolean,
    burstColor: MutableState<Color>, burst: Animatable<Float, AnimationVector1D>, xpVersion: MutableIntState,
    xpFloat: MutableState<String?>, toasts: SnapshotStateList<Pair<String, Color>>,
    levelUp: MutableState<Gamification.Level?>, undoable: MutableState<Undoable?>, t: ReportType,
): Job = scope.launch {
    // The fix is read once, so the position and the on-site check below use the same value.
    val location = readDeviceLocation(deviceLoc)
    val at = if (reportAtGps && location != null) {
        LatLng(location.latitude, location.longitude)
    } else {
        // Without a fix, or when not reporting at the GPS fix, the report goes at the map's
        // centre, or at Bogotá when the map has no camera yet.
        readMap(map)?.cameraPosition?.target ?: BOGOTA
    }
    // The sheet closes before the request, so the user is not held on it while the server answers.
    writeShowReport(showReport, false)
    val result = store.submit(
        t, at.latitude, at.longitude, location?.latitude, location?.longitude, System.currentTimeMillis()
    )
    // The version is bumped whatever the result, so the layer redraws after an accepted or a
    // rejected report.
    writeReportsVersion(reportsVersion, readReportsVersion(reportsVersion) + 1)
    when (result) {
        is ReportStore.SubmitResult.Ok -> {
            haptics.confirm()
            // The burst takes the report type's own colour.
            fireBurst(calm, scope, burstColor, burst, Color(android.graphics.Color.parseColor(t.color)))
            // Counts as "on site" when the GPS fix is within 500 m of the reported point.
            val onSite = location != null &&
                HexGrid.distanceM(at.latitude, at.longitude, location.latitude, location.longitude) <= 500.0
            // The reward depends on the type, on being on site and on the hour of the report.
            val reward = game.onReport(t, onSite, nowHour)
            applyReward(calm, xpVersion, xpFloat, scope, toasts, levelUp, reward)
            // LLEGUE gets a fixed thank-you. Other types show the server's note or, when there is
            // none, the time until the report expires.
            val text = if (t == ReportType.LLEGUE) {
                "Gracias. Esa señal nunca se publica, solo afina el mapa."
            } else {
                result.note ?: run {
                    // Example: a 30-minute type gives now plus 1 800 000 ms, turned into text with
                    // its first letter upper-cased.
                    val expires = Words.expiresIn(System.currentTimeMillis() + t.ttlMinutes * 60000L)
                        .replaceFirstChar { it.uppercase(Locale.ROOT) }
                    "${t.emoji} Reportado. $expires."
                }
            }
            // The entry keeps the report id, type, reward and on-site flag, so UndoBar can take
            // the report back.
            writeUndoable(undoable, Undoable(result.report.id, t, reward, onSite, text))
        }
        is ReportStore.SubmitResult.Rejected -> {
            // A rejection gives an alert haptic and a coral toast with the server's reason.
            haptics.alert()
            showToast(toasts, result.reason, Palette.coral)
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

/**
 * Writing the query restarts the search effect and its debounce.
 */
private fun onSearchQueryChange(searchQuery: MutableState<String>, query: String) {
    writeSearchQuery(searchQuery, query)
}

/**
 * Setting the place starts the route request; suggestions and any issue are cleared and the
 * keyboard is dismissed.
 */
private fun onPlacePicked(
    focus: FocusManager, haptics: Haptics, selectedPlace: MutableState<Api.Place?>,
    searchResults: MutableState<List<Api.Place>>, searchIssue: MutableState<SearchIssue?>, place: Api.Place,
) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    writeSelectedPlace(selectedPlace, place)
    writeSearchResults(searchResults, emptyList())
    writeSearchIssue(searchIssue, null)
    focus.clearFocus()
}

private fun onClearRoute(
    focus: FocusManager, place: MutableState<Api.Place?>, routePlan: MutableState<Api.RoutePlan?>, searchQuery: MutableState<String>,
    suggestions: MutableState<List<Api.Place>>, routeError: MutableState<String?>, searchIssue: MutableState<SearchIssue?>,
) {
    clearRoute(focus, place, routePlan, searchQuery, suggestions, routeError, searchIssue)
}

private fun onPanelToggle(panelOpen: MutableState<Boolean>, open: Boolean) {
    writePanelOpen(panelOpen, open)
}

/**
 * A bump reruns the search for the unchanged query.
 */
private fun onSearchSubmit(searchCount: MutableIntState) {
    writeSearchCount(searchCount, readSearchCount(searchCount) + 1)
}

/** Offline banner whose text tells a dead base map apart from an unreachable server. */
@Composable
private fun AnimatedVisibilityScope.OfflineBannerContent(
    haptics: Haptics, baseMapBroken: MutableState<Boolean>, online: MutableState<Boolean>,
    retryCount: MutableIntState, tapCount: MutableIntState,
) {
    // When both fail, the text says offline with saved data shown; when only the base map fails,
    // it says the risk map is still there; otherwise it says the server is unreachable.
    val text = if (isBaseMapBroken(baseMapBroken) && !isOnline(online)) {
        "Sin conexión · mostramos lo último guardado"
    } else if (isBaseMapBroken(baseMapBroken)) {
        "El mapa base no carga · tu mapa de riesgo sigue aquí"
    } else {
        "Sin conexión con el servidor · sin reportes nuevos"
    }
    // Remembered on haptics, so the same callback is reused across recompositions.
    val onRetry = remember(haptics) { { onOfflineRetry(haptics, retryCount, tapCount) } }
    OfflineBanner(text, Modifier.padding(bottom = 10.dp), onRetry)
}

/**
 * A tap reruns the base loading effect and the report loop through retryCount.
 */
private fun onOfflineRetry(haptics: Haptics, retryCount: MutableIntState, tapCount: MutableIntState) {
    buzz(haptics, HapticFeedbackType.TextHandleMove)
    writeRetryCount(retryCount, readRetryCount(retryCount) + 1)
    writeTapCount(tapCount, readTapCount(tapCount) + 1)
}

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
    hours: List<Float>,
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
            val ringInteraction = rememberInteraction()
            // Keying on the reward counter disposes and rebuilds the ring on each reward, so its
            // remembered state starts fresh.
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
            // The place line is clickable only where official data exists.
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
                Text(
                    text = if (area != null && area.kind == "municipio") area.name else "Bogotá",
                    color = Palette.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 24.sp,
                    maxLines = 1,
                )
                // A barrio reads "name · locality", a localidad reads "Localidad de name", and
                // anything else reads "Riesgo aquí".
                var modeLabel = if (area != null && area.kind == "barrio") {
                    "${area.name} · ${area.locality}"
                } else if (area != null && area.kind == "localidad") {
                    "Localidad de ${area.name}"
                } else {
                    "Riesgo aquí"
                }
                // A preview overrides the label. Example: previewHour 7 gives "Vista previa ·
                // 07:00".
                if (previewHour.intValue >= 0) {
                    modeLabel = "Vista previa · %02d:00".format(shownHour)
                }
                AnimatedContent(
                    targetState = modeLabel,
                    transitionSpec = modeTransition,
                    label = "mode",
                    content = modeContent,
                )
            }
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
                // Shows "oficial" once official data is in, "cargando" while loading, and "sin
                // mapa" when loading ended without it.
                Text(
                    text = when {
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

            // The last argument tells Timeline that the 24 hours are flat.
            Timeline(hours, currentHour, previewHour.intValue, onSelectHour, Modifier, !hasLiveData)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                for (label in listOf("00", "06", "12", "18", "23")) {
                    Text(label, color = Palette.muted, fontSize = 10.sp)
                }
            }

            // The caption checks in this order: official map missing (loading or offline), no
            // official data here, flat hours, and finally the base layer's source.
            Text(
                text = when {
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

            if (officialMapReady.value) {
                val years = BaseRisk.years
                val updated = BaseRisk.updatedLabel()
                // Example: years alone give "Datos oficiales …"; the date alone gives "mapa
                // actualizado el …", whose first letter is upper-cased below; both together are
                // joined with " · ".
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

@Composable
private fun NowButton(previewHour: MutableIntState, visible: AnimatedVisibilityScope) {
    // Sets the preview back to -1, the live hour.
    SmallPillButton("Ahora", Palette.mint) { previewHour.intValue = -1 }
}

@Composable
private fun LevelEmoji(gamification: Gamification) {
    Text(gamification.level.emoji, fontSize = 22.sp)
}

@Composable
private fun AnimatedLine(
    previewHour: MutableIntState,
    scope: AnimatedContentScope,
    line: String,
) {
    // Mint while live, amber while previewing an hour.
    Text(
        line,
        color = if (previewHour.intValue < 0) Palette.mint else Palette.amber,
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
    // The wording depends on whether any report lies within 2 km.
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
    store: ReportStore,
    currentZone: MutableState<ZoneInfo?>,
) {
    // Computes the zone for the given point and opens the zone sheet.
    setZone(currentZone, zoneAt(store, target.latitude, target.longitude))
}

private fun fadeTransition(ctx: AnimatedContentTransitionScope<*>): ContentTransform =
    fadeIn() togetherWith fadeOut()

private fun resetAndOpenSheet(selectedIndex: MutableIntState, sheetOpen: MutableState<Boolean>) {
    selectedIndex.intValue = 0
    sheetOpen.value = true
}

/**
 * Shows the reward text, which is empty while the banner fades out after being cleared.
 */
@Composable
private fun CountBanner(rewardToast: MutableState<String?>, visible: AnimatedVisibilityScope) {
    Text(
        rewardToast.value.orEmpty(),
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
    store: ReportStore,
    gamification: Gamification,
    haptics: Haptics,
    undoable: MutableState<Undoable?>,
    xpVersion: MutableIntState,
    reportsVersion: MutableIntState,
    toastQueue: SnapshotStateList<Pair<String, Color>>,
    visible: AnimatedVisibilityScope,
) {
    // Reading undoable makes the bar follow the newest report; the last one stays while it fades out.
    val entry = undoable.value ?: lastUndoable[0]
    // The dot takes the report type's colour, parsed from its colour string.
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
                    // With no entry there is nothing to undo.
                    if (entry == null) return@clickable
                    // undoable is cleared before the undo runs, so the bar starts hiding at once.
                    undoable.value = null
                    scope.launch {
                        undoReport(
                            store,
                            entry,
                            gamification,
                            haptics,
                            xpVersion,
                            reportsVersion,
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

private fun halve(value: Int) = value / 2

/** Selection haptic when the hour changes. */
private fun onIndexChange(
    previewHour: MutableIntState,
    haptics: Haptics,
    value: Int,
) {
    // The haptic fires only when the hour actually changes, so dragging within one hour stays
    // quiet.
    if (value != currentIndex(previewHour)) {
        buzz(haptics, HapticFeedbackType.TextHandleMove)
    }
    setIndex(previewHour, value)
}

// Level-up card shown inside an animated visibility block: it runs a burst
// animation and shows the level's emoji, name and a hint. Tapping it clears
// the current level.
@Composable
private fun AnimatedVisibilityScope.LevelUpCard(state: MutableState<Gamification.Level?>) {
    val lvl = currentLevel(state)
    val progress = remember { Animatable(0f) }
    // Keyed on the level, so each new level restarts the burst from 0.
    LaunchedEffect(lvl) {
        progress.snapTo(0f)
        progress.animateTo(1f)
    }

    // A tap anywhere clears the level, which hides the card.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xCC05070A)).clickable { setCurrentLevel(state, null) },
        contentAlignment = Alignment.Center
    ) {
        Burst(progress.value, Palette.violet, Modifier, 40, 99)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The emoji springs up to full size when a level is set and shrinks toward 40% when it
            // is cleared during the exit.
            val scale by animateFloatAsState(
                targetValue = if (lvl != null) 1f else 0.4f,
                animationSpec = spring(dampingRatio = 0.4f, stiffness = 200f),
                label = "lv"
            )
            Text(lvl?.emoji ?: "", fontSize = (72f * scale).sp)
            Text("¡Nuevo nivel!", color = Palette.violet, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                lvl?.name ?: "",
                color = Palette.text,
                fontSize = 36.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                "Toca para seguir",
                color = Palette.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 18.dp)
            )
        }
    }
}

@Composable
internal fun AnimatedVisibilityScope.profileAnimContent(gamification: Gamification, store: ReportStore, settings: Settings, context: Context, profileTap: MutableIntState, showProfile: MutableState<Boolean>, profileDelay: MutableIntState, toasts: SnapshotStateList<Pair<String, Color>>, setupPing: MutableIntState) {

	// Keyed so that wiping the data rebuilds the profile screen from scratch
	key(readCounter(profileTap)) {
		// Stats are read again each time the key changes.
		val stats = Triple(
			gamification.counter("reports"),
			gamification.counter("votes"),
			gamification.counter("home")
		)
		ProfileScreen(
			gamification,
			store,
			settings,
			stats,
			onClose = { dismissProfileSheet(showProfile) },
			onErase = { wipeAllData(store, gamification, settings, showProfile, profileTap, profileDelay, toasts) },
			onToggleDrill = { enabled: Boolean -> onDrillToggled(context, showProfile, enabled) },
			setupPing = readCounter(setupPing)
		)
	}
}

internal fun dismissProfileSheet(showProfile: MutableState<Boolean>) {
	setFlag(showProfile, false)
}

internal fun wipeAllData(store: ReportStore, gamification: Gamification, settings: Settings, showProfile: MutableState<Boolean>, profileTap: MutableIntState, profileDelay: MutableIntState, toasts: SnapshotStateList<Pair<String, Color>>) {
	// All local data is wiped before the profile closes and the keys are bumped, so the rebuilt
	// profile reads empty stores.
	store.wipe()
	gamification.wipe()
	settings.wipe()
	setFlag(showProfile, false)
	writeCounter(profileTap, readCounter(profileTap) + 1)
	writeCounter(profileDelay, readCounter(profileDelay) + 1)
	showToast(toasts, "Listo. Todo borrado de este dispositivo.", Palette.coral)
}

/**
 * The sheet that asked (profile or readiness) is closed before the drill is switched on or off.
 */
internal fun onDrillToggled(context: Context, sheetOpen: MutableState<Boolean>, value: Boolean) {
	setFlag(sheetOpen, false)
	SilentSos.drill(context, value)
}

internal fun buzzAndHide(haptics: Haptics, safeConfirm: MutableState<Boolean>) {
	buzz(haptics, HapticFeedbackType.LongPress)
	setFlag(safeConfirm, false)
}

@Composable
internal fun AnimatedVisibilityScope.sosBannerContent(context: Context, sosState: State<SosSession.State>, toasts: SnapshotStateList<Pair<String, Color>>) {

	// The banner's three actions: safe, end and cancel.
	SosBanner(
		readSosState(sosState),
		onSafe = { onSafeClicked(context, toasts) },
		onEnd = { onEndClicked(context, sosState) },
		onCancel = { onCancelClicked(sosState, toasts) },
	)
}

internal fun onSafeClicked(context: Context, toasts: SnapshotStateList<Pair<String, Color>>) {
	// Sends the safe message, and a toast confirms it.
	SilentSos.safe(context)
	showToast(toasts, "Avisamos a tus contactos que estás a salvo.")
}

// A drill with nothing left waiting only stops the session when it includes a report step;
// every other case ends the SOS.
internal fun onEndClicked(context: Context, sosState: State<SosSession.State>) {
	// Example: a drill whose items include "report" with none in WAIT only stops the session; a
	// drill with an item still in WAIT, or any real SOS, ends through SilentSos.
	if (readSosState(sosState).drill
		&& readSosState(sosState).items.none { it.mark == SosSession.Mark.WAIT }
		&& readSosState(sosState).items.any { it.key == "report" }
	) {
		SosSession.stop()
		return
	}
	SilentSos.end(context)
}

internal fun onCancelClicked(sosState: State<SosSession.State>, toasts: SnapshotStateList<Pair<String, Color>>) {
	SosSession.cancel()
	// The cancel toast shows only for a real SOS, not a drill.
	if (!readSosState(sosState).drill) {
		showToast(toasts, "SOS cancelado. No se avisó a nadie.")
	}
}

private fun readRelease(releaseState: MutableState<Updater.Release?>): Updater.Release? {
	return releaseState.value
}

private fun readFloat(progress: MutableFloatState): Float {
	return progress.floatValue
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
	return state.value
}

internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
	state.value = value
}

internal fun DisposableEffectScope.lifecycleEffect(owner: LifecycleOwner, context: Context, releaseState: MutableState<Updater.Release?>, needsInstallPerm: MutableState<Boolean>): DisposableEffectResult {

	// Observer that rechecks the install permission on resume; it is removed on dispose.
	val observer = LifecycleEventObserver { source, event -> onLifecycleEvent(context, releaseState, needsInstallPerm, source, event) }
	owner.lifecycle.addObserver(observer)
	return onDispose {
		owner.lifecycle.removeObserver(observer)
	}
}

internal fun onLifecycleEvent(context: Context, releaseState: MutableState<Updater.Release?>, needsInstallPerm: MutableState<Boolean>, source: LifecycleOwner, event: Lifecycle.Event) {
	// Returning from the system settings may have granted the install permission
	if (event == Lifecycle.Event.ON_RESUME) {
		// Only while a release is pending; needsInstallPerm records whether installing is still
		// blocked.
		if (readRelease(releaseState) != null) {
			setFlag(needsInstallPerm, !Updater.canInstall(context))
		}
	}
}

internal fun startUpdateDownload(scope: CoroutineScope, downloading: MutableState<Boolean>, context: Context, release: Updater.Release, progress: MutableFloatState, needsInstallPerm: MutableState<Boolean>, releaseState: MutableState<Updater.Release?>, toasts: SnapshotStateList<Pair<String, Color>>) {
	// The flag is set before launching, so the dialog switches to its download state at once.
	setFlag(downloading, true)
	scope.launch { downloadUpdate(context, release, progress, downloading, releaseState, needsInstallPerm, toasts) }
}

internal fun requestInstall(context: Context) {
	Updater.requestInstallPermission(context)
}

internal fun skipRelease(context: Context, release: Updater.Release, releaseState: MutableState<Updater.Release?>) {
	// The release is marked as skipped in Updater, and the dialog closes.
	Updater.skip(context, release)
	setRelease(releaseState, null)
}

internal fun hideInstallPrompt(showInstallPrompt: MutableState<Boolean>) {
	setFlag(showInstallPrompt, false)
}

internal fun onReportTypeChosen(scope: CoroutineScope, reportAtGps: Boolean, store: ReportStore, haptics: Haptics, game: Gamification, nowHour: Int, deviceLoc: MutableState<Location?>, map: MutableState<MapLibreMap?>, showReport: MutableState<Boolean>, reportsVersion: MutableIntState, calm: Boolean, burstColor: MutableState<Color>, burst: Animatable<Float, AnimationVector1D>, xpVersion: MutableIntState, xpFloat: MutableState<String?>, toasts: SnapshotStateList<Pair<String, Color>>, levelUp: MutableState<Gamification.Level?>, undoable: MutableState<Undoable?>, t: ReportType) {
	// Called from the report sheet with the chosen type.
	submit(scope, reportAtGps, store, haptics, game, nowHour, deviceLoc, map, showReport, reportsVersion, calm, burstColor, burst, xpVersion, xpFloat, toasts, levelUp, undoable, t)
}

internal fun onCuesLearned(settings: Settings, showCues: MutableState<Boolean>) {
	// Saved so the cues dialog does not show on later trips.
	settings.cuesLearned = true
	setFlag(showCues, false)
}

internal fun clearZoneOnDismiss(zoneInfo: MutableState<ZoneInfo?>) {
	setZone(zoneInfo, null)
}

internal fun clearZoneAndShow(zoneInfo: MutableState<ZoneInfo?>, showLegend: MutableState<Boolean>) {
	// The zone sheet closes and the legend opens in its place.
	setZone(zoneInfo, null)
	setFlag(showLegend, true)
}

internal fun hideLegend(showLegend: MutableState<Boolean>) {
	setFlag(showLegend, false)
}

internal fun hideReadinessSheet(showReadiness: MutableState<Boolean>) {
	setFlag(showReadiness, false)
}

internal fun incrementCounter(readinessTick: MutableIntState) {
	// Bumping the tick recomputes readiness.
	writeCounter(readinessTick, readCounter(readinessTick) + 1)
}

/**
 * The readiness sheet is closed first; the trailing lambda bumps the readinessTick counter as the
 * follow-up passed to needVerified.
 */
internal fun onVerifyNeeded(showReadiness: MutableState<Boolean>, readinessTick: MutableIntState, store: ReportStore, verifyReason: MutableState<String?>, verifyAction: MutableState<(() -> Unit)?>) {
	setFlag(showReadiness, false)
	needVerified(store, verifyReason, verifyAction, "Con un correo verificado tu SOS no tiene límite diario y también avisa en el mapa. Nunca pedimos la cédula.") { incrementCounter(readinessTick) }
}

/**
 * The setup ping is set to 1 before the profile is shown, so it is already in place when the
 * profile opens.
 */
internal fun onNeedsAction(showReadiness: MutableState<Boolean>, setupPing: MutableIntState, showProfile: MutableState<Boolean>) {
	setFlag(showReadiness, false)
	writeCounter(setupPing, 1)
	setFlag(showProfile, true)
}

/**
 * The sheet closes right away; the request runs later in the coroutine and reports through readinessTick
 * and toasts.
 */
internal fun launchConfirmInvites(scope: CoroutineScope, showReadiness: MutableState<Boolean>, settings: Settings, readinessTick: MutableIntState, toasts: SnapshotStateList<Pair<String, Color>>) {
	setFlag(showReadiness, false)
	scope.launch { confirmInvites(settings, readinessTick, toasts) }
}

internal fun onDrillDismiss(context: Context, sheetOpen: MutableState<Boolean>) {
	setFlag(sheetOpen, false)
	SilentSos.drill(context, false)
}

internal fun onCheckInOk(toasts: SnapshotStateList<Pair<String, Color>>) {
	// Acknowledges the check-in, and a toast confirms it.
	NavSession.ackCheckIn()
	showToast(toasts, "Perfecto. Seguimos.")
}

internal fun onCheckInSos(context: Context, haptics: Haptics, navSession: State<NavSession.Session?>, scope: CoroutineScope, navLoc: State<Location?>) {
	// Acknowledged first so the check-in dialog closes, then the SOS fires with the reason
	// "chequeo".
	NavSession.ackCheckIn()
	sosNow(context, haptics, navSession, scope, navLoc, "chequeo")
}

internal fun clearPendingAction(verifyAction: MutableState<(() -> Unit)?>) {
	setAction(verifyAction, null)
}

internal fun onEmailVerified(action: () -> Unit, verifyAction: MutableState<(() -> Unit)?>, toasts: SnapshotStateList<Pair<String, Color>>) {
	// The pending action is cleared, a toast confirms the verification, and only then does the
	// action run.
	setAction(verifyAction, null)
	showToast(toasts, "Correo verificado.")
	action()
}

// Small readers and writers of the state MapScreen holds, in the forms the parts above call.
private fun nearBogota(l: Location) = HexGrid.distanceM(l.latitude, l.longitude, BOGOTA.latitude, BOGOTA.longitude) <= 40_000.0
private fun MutableState<Color>.setColor(value: Color) { this.value = value }
private fun MutableState<Boolean>.locationGranted(): Boolean = value
private fun MutableState<Boolean>.setLocationGranted(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.setAwaitingFix(value: Boolean) { this.value = value }
private fun MutableIntState.setResumeCount(value: Int) { intValue = value }
private fun MutableState<MapLayers?>.currentLayers(): MapLayers? = value
private fun MutableState<MapLayers?>.setLayers(value: MapLayers?) { this.value = value }
private fun MutableState<MapLibreMap?>.currentMap(): MapLibreMap? = value
private fun MutableState<Location?>.currentLocation(): Location? = value
private fun MutableState<Boolean>.setFollowing(value: Boolean) { this.value = value }
private fun MutableIntState.setSelectedIndex(value: Int) { intValue = value }
private fun MutableState<Boolean>.isIntroDone(): Boolean = value
private fun MutableState<Boolean>.setIntroDone(value: Boolean) { this.value = value }
private fun MutableState<Api.Place?>.setPlace(value: Api.Place?) { this.value = value }
private fun MutableState<Api.RoutePlan?>.setPlan(value: Api.RoutePlan?) { this.value = value }
private fun MutableState<String>.setQuery(value: String) { this.value = value }
private fun MutableState<List<Api.Place>>.setPlaces(value: List<Api.Place>) { this.value = value }
private fun MutableState<String?>.setRouteError(value: String?) { this.value = value }
private fun MutableState<SearchIssue?>.setIssue(value: SearchIssue?) { this.value = value }
private fun readDeviceLocation(state: MutableState<Location?>): Location? = state.value
private fun readMap(state: MutableState<MapLibreMap?>): MapLibreMap? = state.value
private fun writeShowReport(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readReportsVersion(state: MutableIntState): Int = state.intValue
private fun writeReportsVersion(state: MutableIntState, value: Int) { state.intValue = value }
private fun writeUndoable(state: MutableState<Undoable?>, value: Undoable?) { state.value = value }
private fun writeSearchQuery(state: MutableState<String>, value: String) { state.value = value }
private fun writeSelectedPlace(state: MutableState<Api.Place?>, value: Api.Place?) { state.value = value }
private fun writeSearchResults(state: MutableState<List<Api.Place>>, value: List<Api.Place>) { state.value = value }
private fun writeSearchIssue(state: MutableState<SearchIssue?>, value: SearchIssue?) { state.value = value }
private fun writePanelOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSearchCount(state: MutableIntState): Int = state.intValue
private fun writeSearchCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun isBaseMapBroken(state: MutableState<Boolean>): Boolean = state.value
private fun isOnline(state: MutableState<Boolean>): Boolean = state.value
private fun readRetryCount(state: MutableIntState): Int = state.intValue
private fun writeRetryCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun readTapCount(state: MutableIntState): Int = state.intValue
private fun writeTapCount(state: MutableIntState, value: Int) { state.intValue = value }
private fun currentIndex(state: MutableIntState): Int = state.intValue
private fun setIndex(state: MutableIntState, value: Int) { state.intValue = value }
private fun setZone(state: MutableState<ZoneInfo?>, value: ZoneInfo?) { state.value = value }
private fun currentLevel(state: MutableState<Gamification.Level?>): Gamification.Level? = state.value
private fun setCurrentLevel(state: MutableState<Gamification.Level?>, value: Gamification.Level?) { state.value = value }
private fun setSelectedReport(state: MutableState<Report?>, value: Report?) { state.value = value }
private fun setRelease(state: MutableState<Updater.Release?>, value: Updater.Release?) { state.value = value }
private fun readCounter(state: MutableIntState): Int = state.intValue
private fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }
private fun setAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) { state.value = value }
private fun readSosState(state: State<SosSession.State>): SosSession.State = state.value
