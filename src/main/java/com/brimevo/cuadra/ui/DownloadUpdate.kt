package com.brimevo.cuadra.ui

import android.content.Context

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

import com.brimevo.cuadra.data.Updater

/** Descarga el APK y lo instala, o pide el permiso de “instalar desconocidas”. */
suspend fun downloadUpdate(
    context: Context,
    release: Updater.Release,
    dlProgress: MutableFloatState,
    downloading: MutableState<Boolean>,
    releaseState: MutableState<Updater.Release?>,
    needsInstallPerm: MutableState<Boolean>,
    toasts: SnapshotStateList<Pair<String, Color>>,
) {
    // Each progress value from the download is written straight into dlProgress.
    val apk = Updater.download(context, release) { p -> dlProgress.floatValue = p }
    // This is cleared before the result is checked, so the flag resets on success and failure
    // alike.
    downloading.value = false
    if (apk != null) {
        if (Updater.canInstall(context)) {
            Updater.install(context, apk)
            // The release is dropped only once install starts. Without permission it stays, so the
            // download can be retried.
            releaseState.value = null
        } else {
            // Falta el permiso de "instalar desconocidas": lo pedimos y listo.
            needsInstallPerm.value = true
        }
    } else {
        // A null apk means the download produced nothing to install.
        showToast(toasts, "No se pudo descargar la actualización.", Palette.coral)
    }
}
