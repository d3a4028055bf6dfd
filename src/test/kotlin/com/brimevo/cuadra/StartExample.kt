package com.brimevo.cuadra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches the real MainActivity under Robolectric, lets it settle, prints the texts on
 * screen and saves a screenshot to target/start.png. Not part of the test run; it runs with
 * `mvn -q test -Dtest=StartExample -Dcuadra.api=http://127.0.0.1:8787` while stubs/server is up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rCO-w411dp-h891dp")   // a phone in Bogotá
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two seconds for the first answers from the server to arrive.
        val until = System.currentTimeMillis() + 2_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(100)
        }
        println("── Cuadra, en pantalla ──")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { print(it) }
        // The window drawn onto a bitmap (native graphics draws it as a phone would).
        val window = activity.window.decorView
        val shot = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(shot))
        val png = File("target/start.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: ${png.absolutePath}")
    }

    private fun print(node: SemanticsNode) {
        val c = node.config
        (c.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: c.getOrNull(SemanticsProperties.ContentDescription))
            ?.filter { it.isNotBlank() }?.forEach { println(it) }
        node.children.forEach { print(it) }
    }
}
