/*
 * Runs the invite-confirmation request, bumps a readiness counter, then shows the message it
 * returned as a sky-colored toast.
 */
package com.brimevo.cuadra.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

import com.brimevo.cuadra.data.ContactInvites
import com.brimevo.cuadra.data.Settings

suspend fun confirmInvites(
    settings: Settings,
    readinessTick: MutableIntState,
    toasts: SnapshotStateList<Pair<String, Color>>,
) {
    val msg = ContactInvites.askToConfirm(settings)
    // The tick rises only after the request returns.
    readinessTick.intValue++
    showToast(toasts, msg, Palette.sky)
}
