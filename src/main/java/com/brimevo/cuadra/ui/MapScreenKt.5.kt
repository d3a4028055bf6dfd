package com.brimevo.cuadra.ui

import android.content.Context
import android.location.Location
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.brimevo.cuadra.SilentSos
import com.brimevo.cuadra.data.Gamification
import com.brimevo.cuadra.data.NavSession
import com.brimevo.cuadra.data.ReportStore
import com.brimevo.cuadra.data.ReportType
import com.brimevo.cuadra.data.Settings
import com.brimevo.cuadra.data.SosSession
import com.brimevo.cuadra.data.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedVisibilityScope.profileAnimContent(gamification: Gamification, store: ReportStore, settings: Settings, context: Context, profileTap: MutableIntState, showProfile: MutableState<Boolean>, profileDelay: MutableIntState, toasts: SnapshotStateList<Pair<String, Color>>, setupPing: MutableIntState) {

	// Keyed so that wiping the data rebuilds the profile screen from scratch
	key(readCounter20(profileTap)) {
		// Read inside the key block, so a key change recomputes the counts along with the rest of
		// the screen.
		val stats = Triple(
			gamification.counter("reports"),
			gamification.counter("votes"),
			gamification.counter("home")
		)
		val onClose = { dismissProfileSheet(showProfile) }
		val eraseEverything = { wipeAllData(store, gamification, settings, showProfile, profileDelay, profileTap, toasts) }
		val onToggleDrill = { enabled: Boolean -> onDrillToggled(context, showProfile, enabled) }
		ProfileScreen(
			gamification,
			store,
			settings,
			stats,
			onClose,
			eraseEverything,
			onToggleDrill,
			readCounter258(setupPing)
		)
	}
}

internal fun dismissProfileSheet(showProfile: MutableState<Boolean>) {
	setFlag256(showProfile, false)
}

/**
 * Both tap counters are bumped after the wipe; the profile screen is keyed on one of them, so it
 * rebuilds with the zeroed counters instead of keeping stale state. The sheet is closed before the
 * confirmation toast is shown.
 */
internal fun wipeAllData(store: ReportStore, gamification: Gamification, settings: Settings, showProfile: MutableState<Boolean>, profileTap: MutableIntState, profileDelay: MutableIntState, toasts: SnapshotStateList<Pair<String, Color>>) {
	store.wipe()
	gamification.wipe()
	settings.wipe()
	setFlag256(showProfile, false)
	val next = readCounter14(profileTap) + 1
	writeCounter15(profileTap, next)
	val next1 = readCounter20(profileDelay) + 1
	writeCounter21(profileDelay, next1)
	showToast(toasts, "Listo. Todo borrado de este dispositivo.", Palette.coral)
}

/**
 * The profile sheet is closed before the drill is switched on or off.
 */
internal fun onDrillToggled(context: Context, showProfile: MutableState<Boolean>, value: Boolean) {
	setFlag256(showProfile, false)
	SilentSos.drill(context, value)
}

/**
 * The haptic fires before the confirmation is hidden.
 */
internal fun buzzAndHide(haptics: Haptics, safeConfirm: MutableState<Boolean>) {
	buzz(haptics, HapticFeedbackType.LongPress)
	setFlag230(safeConfirm, false)
}

@Composable
internal fun AnimatedVisibilityScope.sosBannerContent(context: Context, scope: State<SosSession.State>, toasts: SnapshotStateList<Pair<String, Color>>) {

	val state = readSosState(scope)
	val onSafe = { onSafeClicked(context, toasts) }
	val onEnd = { onEndClicked(context, scope) }
	val onCancel = { onCancelClicked(scope, toasts) }
	SosBanner(state, onSafe, onEnd, onCancel)
}

internal fun onSafeClicked(context: Context, toasts: SnapshotStateList<Pair<String, Color>>) {
	SilentSos.safe(context)
	showToast(toasts, "Avisamos a tus contactos que estás a salvo.")
}

// A drill with nothing left waiting only stops the session when it includes a report step;
// every other case ends the SOS.
internal fun onEndClicked(context: Context, scope: State<SosSession.State>) {
	if (readSosState(scope).drill
		&& readSosState(scope).items.none { it.mark == SosSession.Mark.WAIT }
		&& readSosState(scope).items.any { it.key == "report" }
	) {
		SosSession.stop()
		return
	}
	SilentSos.end(context)
}

/**
 * The session is cancelled first; the "no one was warned" toast is skipped for drills, which warn
 * no one anyway.
 */
internal fun onCancelClicked(scope: State<SosSession.State>, toasts: SnapshotStateList<Pair<String, Color>>) {
	SosSession.cancel()
	if (!readSosState(scope).drill) {
		showToast(toasts, "SOS cancelado. No se avisó a nadie.")
	}
}

private fun readRelease(correctedUpdate: MutableState<Updater.Release?>): Updater.Release? {
	return correctedUpdate.value
}

private fun readFloat(progress: MutableFloatState): Float {
	return progress.floatValue
}

private fun readFlag(downloading: MutableState<Boolean>): Boolean {
	return downloading.value
}

internal fun setFlag(downloading: MutableState<Boolean>, value: Boolean) {
	downloading.value = value
}

private fun readFlagAlt(canInstall: MutableState<Boolean>): Boolean {
	return canInstall.value
}

internal fun setFlagAlt(canInstall: MutableState<Boolean>, value: Boolean) {
	canInstall.value = value
}

/**
 * The observer is removed when the effect leaves composition, so it never outlives the screen that
 * registered it.
 */
internal fun DisposableEffectScope.lifecycleEffect(owner: LifecycleOwner, context: Context, correctedUpdate: MutableState<Updater.Release?>, canInstall: MutableState<Boolean>): DisposableEffectResult {

	val observer = LifecycleEventObserver { source, event -> onLifecycleEvent(context, correctedUpdate, canInstall, source, event) }
	owner.lifecycle.addObserver(observer)
	return onDispose {
		owner.lifecycle.removeObserver(observer)
	}
}

/**
 * Only events on the owner's lifecycle arrive here, and only ON_RESUME with a pending release
 * triggers a re-check of the install permission.
 */
internal fun onLifecycleEvent(context: Context, correctedUpdate: MutableState<Updater.Release?>, canInstall: MutableState<Boolean>, source: LifecycleOwner, event: Lifecycle.Event) {
	// Returning from the system settings may have granted the install permission
	if (event == Lifecycle.Event.ON_RESUME) {
		if (readRelease(correctedUpdate) != null) {
			setFlagAlt(canInstall, !Updater.canInstall(context))
		}
	}
}

/**
 * The downloading flag is raised before launching, so the UI shows progress at once rather than
 * when the coroutine first runs.
 */
internal fun startUpdateDownload(scope: CoroutineScope, downloading: MutableState<Boolean>, context: Context, release: Updater.Release, progress: MutableFloatState, canInstall: MutableState<Boolean>, correctedUpdate: MutableState<Updater.Release?>, toasts: SnapshotStateList<Pair<String, Color>>) {
	setFlag(downloading, true)
	scope.launch { updateDownload(context, release, progress, downloading, canInstall, correctedUpdate, toasts) }
}

internal fun requestInstall(context: Context) {
	Updater.requestInstallPermission(context)
}

/**
 * Clearing the pending release hides the update prompt and also stops the ON_RESUME permission
 * re-check, which only runs while a release is pending.
 */
internal fun skipRelease(context: Context, release: Updater.Release, correctedUpdate: MutableState<Updater.Release?>) {
	Updater.skip(context, release)
	setRelease(correctedUpdate, null)
}

internal fun hideInstallPrompt(showInstallPrompt: MutableState<Boolean>) {
	setFlag246(showInstallPrompt, false)
}

internal fun onReportTypeChosen(scope: CoroutineScope, hasToken: Boolean, apiKeys: ReportStore, haptics: Haptics, gamification: Gamification, deviceId: Int, entered: MutableState<Boolean>, awake: MutableState<Boolean>, showEmailPrompt: MutableState<Boolean>, verifyNudgeTap: MutableIntState, isVerified: Boolean, pendingAction: MutableState<(() -> Unit)?>, cameraState: Animatable<*, *>, setupPing: MutableIntState, showProfile: MutableState<Boolean>, toasts: SnapshotStateList<Pair<String, Color>>, selectedType: MutableState<ReportType?>, flashTypeKey: MutableState<String?>, `it`: ReportType) {
	submit(scope, hasToken, apiKeys, haptics, gamification, deviceId, entered, awake, showEmailPrompt, verifyNudgeTap, isVerified, pendingAction, cameraState, setupPing, showProfile, toasts, selectedType, flashTypeKey, `it`)
}

/**
 * The flag is stored in settings before the guide is hidden, so the guide stays hidden in later
 * sessions.
 */
internal fun onCuesLearned(settings: Settings, reportGuide: MutableState<Boolean>) {
	settings.cuesLearned = true
	setFlag233(reportGuide, false)
}

internal fun clearZoneOnDismiss(contextZone: MutableState<ZoneInfo?>) {
	setZone87(contextZone, null)
}

internal fun clearZoneAndShow(contextZone: MutableState<ZoneInfo?>, showZoneSheet: MutableState<Boolean>) {
	setZone87(contextZone, null)
	setFlag90(showZoneSheet, true)
}

internal fun hideZoneSheet(showZoneSheet: MutableState<Boolean>) {
	setFlag90(showZoneSheet, false)
}

internal fun hideFlagSheet(showFlagSheet: MutableState<Boolean>) {
	setFlag131(showFlagSheet, false)
}

internal fun incrementCounter127(needVerify: MutableIntState) {
	val next = readCounter127(needVerify) + 1
	writeCounter128(needVerify, next)
}

/**
 * The flag sheet is closed first; the trailing lambda bumps the needVerify counter as the
 * follow-up passed to needVerified.
 */
internal fun onVerifyNeeded(showFlagSheet: MutableState<Boolean>, needVerify: MutableIntState, apiKeys: ReportStore, emailErr: MutableState<String?>, pendingAction: MutableState<(() -> Unit)?>) {
	setFlag131(showFlagSheet, false)
	needVerified(apiKeys, emailErr, pendingAction, "Con un correo verificado tu SOS no tiene límite diario y también avisa en el mapa. Nunca pedimos la cédula.") { incrementCounter128(needVerify) }
}

internal fun incrementCounter128(needVerify: MutableIntState) {
	val next = readCounter127(needVerify) + 1
	writeCounter128(needVerify, next)
}

/**
 * The delay counter is set to 1 before the profile is shown, so it is already in place when the
 * profile opens.
 */
internal fun onNeedsAction(showFlagSheet: MutableState<Boolean>, profileDelay: MutableIntState, showProfile: MutableState<Boolean>) {
	setFlag131(showFlagSheet, false)
	writeCounter259(profileDelay, 1)
	setFlag256(showProfile, true)
}

/**
 * The sheet closes right away; the save runs later in the coroutine and reports through flash and
 * toasts.
 */
internal fun launchSettingsSave(scope: CoroutineScope, showFlagSheet: MutableState<Boolean>, settings: Settings, flash: MutableIntState, toasts: SnapshotStateList<Pair<String, Color>>) {
	setFlag131(showFlagSheet, false)
	scope.launch { saveSettings(settings, flash, toasts) }
}

/**
 * Closing the sheet also switches the drill off, so dismissing never leaves a drill running.
 */
internal fun onDrillDismiss(context: Context, drill2: MutableState<Boolean>) {
	setFlag131(drill2, false)
	SilentSos.drill(context, false)
}

internal fun onCheckInOk(toasts: SnapshotStateList<Pair<String, Color>>) {
	NavSession.ackCheckIn()
	showToast(toasts, "Perfecto. Seguimos.")
}

/**
 * The check-in is acknowledged before the SOS starts, so it counts as answered whichever button
 * was pressed.
 */
internal fun onCheckInSos(context: Context, haptics: Haptics, scope: State<NavSession.Session>, sheetScope: CoroutineScope, requestGps: State<Location?>) {
	NavSession.ackCheckIn()
	sosNow(context, haptics, scope, sheetScope, requestGps, "chequeo")
}

internal fun clearPendingAction(pendingAction: MutableState<(() -> Unit)?>) {
	setAction249(pendingAction, null)
}

internal fun onEmailVerified(action: () -> Unit, pendingAction: MutableState<(() -> Unit)?>, toasts: SnapshotStateList<Pair<String, Color>>) {
	// The pending action is cleared before it runs, so an action that queues a new pending action
	// keeps it.
	setAction249(pendingAction, null)
	showToast(toasts, "Correo verificado.")
	action()
}
