package com.brimevo.cuadra.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.core.content.ContextCompat
import com.brimevo.cuadra.NavigationService
import com.brimevo.cuadra.SilentSos
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.NavSession
import com.brimevo.cuadra.data.Navigation
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.Words
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.maplibre.android.maps.MapLibreMap

// Note: a MapScreen helper that takes too many arguments. We pass them explicitly instead of using a class.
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
    cuesLearnedState: MutableState<Boolean>,
    deviceLocState: MutableState<Location?>,
    toasts: SnapshotStateList<Pair<String, Color>>,
) {
    // Stops when there is no plan or the selected index is outside the route list.
    val optimal = routePlanState.value?.routes?.getOrNull(selectedRouteState.intValue)
        ?: return
    val destinationPlace = destinationState.value ?: return
    focus.clearFocus()
    buzz(haptics, HapticFeedbackType.LongPress)
    // Notification permission is a runtime request only from Android 13. The request is
    // asynchronous and navigation starts whatever the user answers.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // This timestamp identifies the session. The coroutine below compares it with the live session
    // to tell whether this navigation was ended or replaced.
    val startedAt = System.currentTimeMillis()
    NavSession.start(
        NavSession.Session(
            Navigation.RouteGeom(optimal),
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
        cuesLearnedState.value = true
    }
    // Share the trip with the saved contacts; they are only notified when
    // trip announcements are on and there is someone to notify.
    val contacts = settings.contacts
    val names = Words.contactNames(contacts)
    val announce = settings.announceTrips && contacts.isNotEmpty()
    scope.launch {
        // Any exception from the server call becomes null. Navigation still continues and only the
        // offline toast is shown.
        val trip = runCatching {
            Api.createTrip(
                destinationPlace.name,
                destinationPlace.lat,
                destinationPlace.lon,
                optimal.minutes,
                routeModeState.value,
                optimal.coords,
                contacts,
                settings.myName,
                announce,
            )
        }.getOrNull()
        // If the session ended or was replaced while the trip was being created,
        // end the stray trip on the server and stop here.
        if (trip != null) {
            val live = NavSession.session.value
            // Either no session is active or a newer one started, so the trip just created belongs
            // to nobody and must not be attached.
            if (live == null || live.startedAt != startedAt) {
                val at = deviceLocState.value
                runCatching {
                    // Reuses the way the session ended if it was recorded, and otherwise reports
                    // the trip as cancelled. Any failure here is ignored.
                    Api.endTrip(trip.trip, NavSession.endedAs ?: "cancelled", at?.latitude, at?.longitude)
                }
                return@launch
            }
        }
        if (trip != null) {
            NavSession.attachTrip(trip.trip)
            showToast(
                toasts,
                when {
                    contacts.isEmpty() ->
                        "Navegando. Agrega contactos en Ajustes para que te acompañen en vivo."
                    !announce ->
                        "Navegando. Si algo sale mal, avisamos a $names."
                    // This branch is also taken when smsTotal is 0, so an announced trip with
                    // nothing to send reads as success.
                    trip.smsSent >= trip.smsTotal ->
                        "$names ya ${if (contacts.size == 1) "puede" else "pueden"} seguirte en vivo."
                    trip.smsSent > 0 ->
                        "Le avisamos a ${trip.smsSent} de ${trip.smsTotal} contactos. Seguimos atentos."
                    else ->
                        "No pudimos escribirle a $names. Navegando igual."
                },
                if (contacts.isNotEmpty() && announce && trip.smsSent == 0) {
                    // Amber appears only when contacts should have been texted and none were
                    // reached. Every other outcome is shown in mint.
                    Palette.amber
                } else {
                    Palette.mint
                },
            )
        } else {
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
    routeModeState: MutableState<String>,
    resultsState: MutableState<List<Api.Place>>,
    queryState: MutableState<String>,
    searchIssueState: MutableState<SearchIssue?>,
    deviceLocState: MutableState<Location?>,
    isDarkState: MutableState<Boolean>,
    mapState: MutableState<MapLibreMap?>,
) {
    // Sends the STOP action to the service through startService, not stopService.
    context.startService(Intent(context, NavigationService::class.java).setAction("com.brimevo.cuadra.STOP"))
    clearRoute(
        focus, destinationState, routePlanState, routeModeState,
        resultsState, queryState, searchIssueState,
    )
    afterTripCamera(deviceLocState, isDarkState, mapState)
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
    if (store.isVerified) {
        action()
        return
    }
    verifyReasonState.value = reason
    // Replaces any earlier pending action and reason, so only the latest request survives until
    // verification.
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
    buzz(haptics, HapticFeedbackType.LongPress)
    // Contacts are alerted only once a trip is attached. The alert runs in the background, so the
    // silent SOS below never waits for it, and network failures are ignored.
    navSessionState.value?.trip?.let { trip ->
        scope.launch {
            runCatching {
                Api.alertTrip(trip, "pulsó SOS", navLocState.value?.latitude, navLocState.value?.longitude)
            }
        }
    }
    SilentSos.trigger(context, reason)
}
