package com.brimevo.cuadra.ui

import android.content.Context
import android.location.Location
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brimevo.cuadra.AppIntents
import com.brimevo.cuadra.data.Api
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.NavSession
import com.brimevo.cuadra.data.Navigation
import com.brimevo.cuadra.data.Report
import com.brimevo.cuadra.data.Socrata
import com.brimevo.cuadra.data.SosSession
import com.brimevo.cuadra.data.Updater
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

// Setters and readers for the state that MapScreen holds.
private val UiStateSetter: (MutableState<MapLibreMap?>, MapLibreMap?) -> Unit = { state: MutableState<MapLibreMap?>, value ->
    state.value = value
}

private val LayersStateSetter: (MutableState<MapLayers?>, MapLayers?) -> Unit = { state: MutableState<MapLayers?>, value ->
    state.value = value
}

/**
 * Int states go through intValue, the primitive accessor of MutableIntState. This avoids boxing
 * the Int that the generic value property would need.
 */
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

/**
 * The whole set is replaced rather than edited in place. A change becomes visible to readers only
 * through this assignment.
 */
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

/**
 * This reads a State<LatLng?> while CenterSetter writes a MutableState<LatLng>. The non-null state
 * can still be passed here because State is declared covariant in its value type.
 */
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

private val ShownRankSetter: (MutableState<Pair<String, String>?>, Pair<String, String>?) -> Unit = { state: MutableState<Pair<String, String>?>, value ->
    state.value = value
}

private val ShownLevelSetter: (MutableState<Gamification.Level?>, Gamification.Level?) -> Unit = { state: MutableState<Gamification.Level?>, value ->
    state.value = value
}

private val EmptyActionSetter: (MutableIntState, Int) -> Unit = { state: MutableIntState, value ->
    state.intValue = value
}

private val ReportFormSetter: (MutableState<Report?>, Report?) -> Unit = { state: MutableState<Report?>, value ->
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

private val VoiceIssueSetter: (MutableState<SearchIssue?>, SearchIssue?) -> Unit = { state: MutableState<SearchIssue?>, value ->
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

/**
 * The stored value is itself a function. Readers see a change only when a different lambda
 * instance is assigned, because lambdas compare by identity.
 */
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

private val EditTripSetter: (MutableState<Api.TripView?>, Api.TripView?) -> Unit = { state: MutableState<Api.TripView?>, value ->
    state.value = value
}

private val SaveTripNameSetter: (MutableState<String?>, String?) -> Unit = { state: MutableState<String?>, value ->
    state.value = value
}

private val IntentCommandValue: (State<AppIntents.Command?>) -> AppIntents.Command? = { state: State<AppIntents.Command?> -> state.value }

private val AnimatedFloatValue: (State<Float>) -> Float = { state: State<Float> -> state.value }

private val SosStateValue: (State<SosSession.State>) -> SosSession.State = { state: State<SosSession.State> -> state.value }

private val UpdateSetter: (MutableState<Updater.Release?>, Updater.Release?) -> Unit = { state: MutableState<Updater.Release?>, value ->
    state.value = value
}

/**
 * floatValue is the unboxed accessor of MutableFloatState, for the same reason as the Int setters.
 */
private val UpdateProgressSetter: (MutableFloatState, Float) -> Unit = { state: MutableFloatState, value ->
    state.floatValue = value
}

private val LiveCounterFloatValue: (State<Float>) -> Float = { state: State<Float> -> state.value }

// Slide offsets: from the full height below, and from the full height above.
private val VoiceOffsetSpec: (Int) -> Int = { fullHeight: Int -> fullHeight }

/**
 * The minus sign places the sheet one full height above its resting spot. For a 300 px tall sheet,
 * it enters from -300 and leaves toward -300.
 */
private val NavSheetSpec: (Int) -> Int = { fullHeight: Int -> -fullHeight }

// Hands the already created map view to the AndroidView factory.
private val MapViewFactory: (MapView, Context) -> MapView = { view: MapView, _ -> view }

/**
 * The screen reader hears the number in a fixed Spanish phrase, for example a count of 3 reads "3
 * reportes en vivo cerca". The digits are animated visually, so this is the only stable spoken
 * form.
 */
private val LiveCounterSemantics: (Int, SemanticsPropertyReceiver) -> Unit = { count: Int, receiver: SemanticsPropertyReceiver ->
    receiver.contentDescription = "$count reportes en vivo cerca"
}

// New count slides in from below while the old one slides out upwards.
private val LiveCounterTransition: AnimatedContentTransitionScope<Int>.() -> ContentTransform = {
    (slideInVertically { it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut())
}

/**
 * This is a compact tappable label: 11 sp bold text, 11 dp horizontal and 6 dp vertical padding,
 * clipped to a circle shape.
 */
@Composable
private fun SmallPillButton(text: String, color: Color, onClick: () -> Unit) {
    // The one interaction source goes to both pressScale and clickable, so pressScale sees exactly
    // the presses that reach this button's click handler. Because indication is null, clickable
    // draws no ripple.
    val interactionSource = rememberInteraction()
    // The pill's background is the text color at 16% alpha. The text keeps the color at full
    // strength, so each caller picks a single color for both.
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
