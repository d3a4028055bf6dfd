/*
 * Walks the first-run onboarding from a fresh MainActivity to the map screen, checking each step
 * by its visible text. Robolectric shows no permission dialog, so the test grants what the
 * activity last asked for and passes the result to onRequestPermissionsResult itself. The overlay
 * step sends the person to system settings. The test then sets the overlay flag and pauses and
 * resumes the activity, after which the step shows as done. Settings.onboarded turns true only on
 * the final "Empezar".
 */
package com.brimevo.cuadra

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings as AndroidSettings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brimevo.cuadra.data.Feedback
import com.brimevo.cuadra.data.Settings
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The first start: the onboarding, one permission a step, then the main screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The rule is empty because Robolectric launches the activity; the rule only finds and clicks
     * nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun firstRunWalksTheOnboardingThenOpensTheMap() {
        val start = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = start.get()
        compose.onNodeWithText("Cuadra te cuida al caminar").assertExists()
        assertEquals("bienvenida", Feedback.screen)
        compose.onNodeWithText("Continuar").performClick()

        // Location: the system dialog answers "allow", and the next step follows.
        compose.onNodeWithText("Tu ubicación").assertExists()
        compose.onNodeWithText("Permitir").performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        // Granting before the callback keeps later permission checks consistent with the answer
        // the activity receives.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        // The optional ones are skipped.
        for (title in listOf("Notificaciones", "Llamar al 123 sin tocar nada", "Micrófono para evidencia")) {
            compose.onNodeWithText(title).assertExists()
            compose.onNodeWithText("Ahora no").performClick()
        }

        // The black screen is allowed in Android's settings; back in the app the step shows it done.
        compose.onNodeWithText("Pantalla negra").assertExists()
        compose.onNodeWithText("Permitir").performClick()
        assertEquals(AndroidSettings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming is how the activity sees the change made in system settings.
        start.pause().resume()
        compose.onNodeWithText("✓ Listo").assertExists()
        // Finishing every step is not enough; the flag stays false until "Empezar" is pressed.
        assertFalse(Settings(app).onboarded)
        compose.onNodeWithText("Empezar").performClick()

        assertTrue(Settings(app).onboarded)
        compose.onNodeWithText("Pantalla negra").assertDoesNotExist()
        compose.onNodeWithText("Tu día aquí").assertExists()      // the map screen's bottom panel
        assertEquals("mapa", Feedback.screen)
    }

    companion object {
        @JvmStatic @BeforeClass fun server() = ServerStandIn.start()
        @JvmStatic @AfterClass fun stop() = ServerStandIn.stop()
    }
}
