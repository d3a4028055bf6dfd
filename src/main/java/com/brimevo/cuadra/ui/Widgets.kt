/*
 * Draws animated Compose widgets on Canvas: a progress ring, a semicircular gauge, a 24-slot
 * hourly risk timeline with a needle, a pulsing beacon, a rotating radar sweep and a one-shot
 * burst. Each widget turns its input into an animated float, through animateFloatAsState for
 * targets or rememberInfiniteTransition for loops, and reads it inside the draw lambda. Colors
 * come from Palette and RiskScale. Timeline is the only interactive widget: a gesture maps an x
 * position to an hour and reports it through onSelect, and the caller passes it back as
 * selectedHour.
 */
package com.brimevo.cuadra.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brimevo.cuadra.data.RiskScale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Anillo radial animado alrededor de [content]. */
@Composable
fun XpRing(
    progress: Float,
    modifier: Modifier = Modifier,
    strokeWidth: Dp = 5.dp,
    content: @Composable () -> Unit,
) {
    // The arc uses the spring-animated value, not progress directly, so it glides toward each new
    // target.
    val animated by animateFloatAsState(progress, spring(0.8f, 60f), label = "xp")
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            val sw = strokeWidth.toPx()
            // The radius keeps one stroke width clear of the edge so the stroke stays inside the
            // canvas; a 100px box with a 5px stroke gives r = 45.
            val r = size.minDimension / 2 - sw
            drawCircle(Palette.rim, radius = r, style = Stroke(sw))
            val g = Brush.sweepGradient(
                listOf(Palette.mintDeep, Palette.mint, Palette.sky, Palette.mintDeep)
            )
            // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise by 360 * animated;
            // at 0.25 it ends at 3 o'clock.
            drawArc(g, -90f, 360f * animated, false,
                topLeft = Offset(center.x - r, center.y - r), size = Size(r * 2, r * 2),
                style = Stroke(sw, cap = StrokeCap.Round))
        }
        // Content is drawn after the Canvas inside the centered Box, so it sits on top of the
        // ring.
        content()
    }
}

/** Medidor semicircular con rampa de color y pulso. */
@Composable
fun PulseGauge(value: Float, modifier: Modifier = Modifier) {
    val v by animateFloatAsState(value, spring(0.7f, 80f), label = "gauge")
    // The pulse swings between 0.85 and 1 and takes 1.4s each way; it scales the halo around the
    // gauge tip.
    val pulse = rememberInfiniteTransition("pulse")
        .animateFloat(0.85f, 1f,
            infiniteRepeatable(tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "b")

    Canvas(modifier) {
        val sw = 9.dp.toPx()
        // Only the upper half circle is drawn, so the radius must fit half the width and the full
        // height; a 200x80 canvas gives r = 80 - sw.
        val r = minOf(size.width / 2, size.height) - sw
        val c = Offset(size.width / 2, size.height - 2.dp.toPx())
        // The track and the value arc share this top-left corner of the full circle's bounding
        // square.
        val arcRect = Offset(c.x - r, c.y - r)

        drawArc(Palette.rim, 180f, 180f, false,
            arcRect, Size(r * 2, r * 2), style = Stroke(sw, cap = StrokeCap.Round))

        // The value arc is skipped near zero, so an empty gauge shows no round-cap dot at the left
        // end.
        if (v > 0.01f) drawArc(Palette.heatGradient, 180f, 180f * v, false,
            arcRect, Size(r * 2, r * 2), style = Stroke(sw, cap = StrokeCap.Round))

        // This angle in radians matches the end of the arc: v=0 gives π (left end), v=0.5 gives
        // 1.5π (top, since y grows downward), v=1 gives 2π (right end).
        val angle = Math.PI + Math.PI * v
        val tip = Offset(c.x + cos(angle).toFloat() * r, c.y + sin(angle).toFloat() * r)
        // The halo's radius and alpha both follow the pulse; at 0.85 the radius is 10.2dp and the
        // alpha is 0.2125.
        drawCircle(Color.White.copy(alpha = pulse.value * 0.25f),
            radius = 12.dp.toPx() * pulse.value, center = tip)
        drawCircle(Color.White, radius = 5.dp.toPx(), center = tip)
    }
}

/**
 * Timeline por hora → riesgo por hora (24 valores).
 *  - Barras coloreadas por RiskScale.color(risk).
 *  - Aguja con muelle hacia la hora elegida.
 *  - Tap/drag para elegir hora; selectedHour=-1 → hora actual.
 *  - [muted]: barras planas en gris y sin gestos.
 */
@Composable
fun Timeline(
    risks: List<Float>, // [0,1] por hora, 24
    hour: Int,          // hora actual
    selectedHour: Int,  // -1 = ahora
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
) {
    // Any negative selectedHour follows the current hour. The target is a float so the needle can
    // pass between bars while it animates.
    val target = if (selectedHour < 0) hour.toFloat() else selectedHour.toFloat()
    // Stiffness 300 makes the needle settle much faster than the ring or gauge springs.
    val needle by animateFloatAsState(target, spring(0.75f, 300f), label = "tl")

    Canvas(
        modifier.fillMaxWidth().height(60.dp)
            .semantics {
                // On ties, maxByOrNull and minByOrNull pick the first matching index; an empty
                // list reports 00:00 for both.
                contentDescription = if (muted) {
                    "Riesgo por hora: todavía sin variación por hora aquí"
                } else {
                    "Riesgo por hora: más alto a las %02d:00, más bajo a las %02d:00"
                        .format(
                            risks.indices.maxByOrNull { risks[it] } ?: 0,
                            risks.indices.minByOrNull { risks[it] } ?: 0,
                        )
                }
            }
            .pointerInput(muted) {
                // When muted, the block returns at once and no detector runs; keying on muted
                // restarts the block when it changes.
                if (muted) return@pointerInput
                // The tap's x is scaled to 24 slots: on a 240px canvas, x=130 gives 13.0, which is
                // hour 13. coerceIn keeps the far edge, which gives 24, at 23.
                detectTapGestures { o ->
                    onSelect((o.x / size.width * 24f).toInt().coerceIn(0, 23))
                }
            }
            .pointerInput(muted) {
                if (muted) return@pointerInput
                // Consuming the change keeps it from reaching other handlers. Each move event
                // reports an hour, even when the hour has not changed.
                detectDragGestures { ch, _ ->
                    ch.consume()
                    onSelect((ch.position.x / size.width * 24f).toInt().coerceIn(0, 23))
                }
            }
    ) {
        // Each hour gets 1/24 of the width, whatever the list size.
        val w = size.width / 24f
        val pad = 3.dp.toPx()
        // base is the shared bottom of the bars; the 16dp below it holds the needle knob and the
        // tick dots.
        val base = size.height - 16.dp.toPx()
        val maxH = size.height - 24.dp.toPx()

        risks.forEachIndexed { h, r ->
            val sel = h == hour
            // A 5dp floor keeps zero-risk hours visible. The cap means r=1 gives maxH, not 5dp +
            // maxH.
            val barH = (5.dp.toPx() + maxH * r).coerceAtMost(maxH)
            drawRoundRect(
                // Sin señal por hora: barras grises y tenues.
                color = if (muted) {
                    Palette.muted.copy(alpha = if (sel) 0.55f else 0.22f)
                } else {
                    RiskScale.color(r.toDouble()).copy(alpha = if (sel) 0.95f else 0.5f)
                },
                topLeft = Offset(h * w + pad / 2, base - barH),
                size = Size(w - pad, barH),
                cornerRadius = CornerRadius(pad),
            )
        }

        // The needle sits at the center of its slot; needle 13 with w = 10 gives x = 135.
        val nx = needle * w + w / 2
        drawLine(Color.White.copy(alpha = 0.9f), Offset(nx, 2.dp.toPx()),
            Offset(nx, base + 4.dp.toPx()), strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
        drawCircle(Color.White, radius = 5.dp.toPx(),
            center = Offset(nx, base + 7.dp.toPx()))

        // Tick dots mark hours 0, 6, 12 and 18 under the centers of their slots.
        listOf(0, 6, 12, 18).forEach { hh ->
            drawCircle(Color(0x66FFFFFF), radius = 1.5.dp.toPx(),
                center = Offset(hh * w + w / 2, size.height - 3.dp.toPx()))
        }
    }
}

/** Beacon hero: núcleo sólido + anillos expansivos. */
@Composable
fun Beacon(
    modifier: Modifier = Modifier,
    color: Color = Palette.mint,
    still: Boolean = false,
) {
    val inf = rememberInfiniteTransition("beacon")
    val t by inf.animateFloat(0f, 1f,
        infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing)), "t")
    // still holds the ring at scale 0.6; its alpha is then (1 - 0.6) * 0.5 = 0.2.
    val scale = if (still) 0.6f else t

    Canvas(modifier.size(64.dp)) {
        val c = center
        // The outer ring fades as it grows; at t=1 it fills the smaller dimension with alpha 0.
        drawCircle(color.copy(alpha = (1f - scale) * 0.5f),
            radius = size.minDimension / 2 * scale, center = c)
        drawCircle(color.copy(alpha = 0.3f), radius = 12.dp.toPx(), center = c)
        drawCircle(Color.White, radius = 5.dp.toPx(), center = c)
        drawCircle(color, radius = 3.5.dp.toPx(), center = c)
    }
}

/** Barrido de radar con anillos; [intensity] escala la opacidad. */
@Composable
fun RadarSweep(intensity: Float, modifier: Modifier = Modifier) {
    // The sweep makes one linear full turn every 1.5s.
    val a by rememberInfiniteTransition("radar")
        .animateFloat(0f, 360f, infiniteRepeatable(tween(1500, easing = LinearEasing)), "r")
    Canvas(modifier.fillMaxSize()) {
        val c = center
        // A radius of the larger dimension reaches past every corner from the center, so the
        // rotating sector always covers the canvas.
        val r = size.maxDimension
        withTransform({ rotate(a, c) }) {
            // The gradient stays transparent for two thirds of the turn and then ramps to mint, so
            // rotation leaves a trailing beam.
            drawArc(
                Brush.sweepGradient(
                    listOf(Color.Transparent, Color.Transparent,
                        Palette.mint.copy(alpha = 0.5f * intensity)), c),
                startAngle = 0f, sweepAngle = 360f, useCenter = true,
                topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
            )
        }
        // The static rings sit at 18%, 36% and 54% of the smaller dimension and fade with
        // intensity.
        listOf(0.18f, 0.36f, 0.54f).forEach { f ->
            drawCircle(
                Palette.mint.copy(alpha = 0.2f * intensity),
                radius = size.minDimension * f, center = c,
                style = Stroke(1.dp.toPx()),
            )
        }
    }
}

/** Anillo + partículas radiales de una vez, [progress] 0→1. */
@Composable
fun Burst(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    count: Int = 22,
    seed: Int = 7,
) {
    data class P(val angle: Float, val speed: Float, val size: Float)
    // Random(seed + i) gives each particle its own repeatable values, so the same seed gives the
    // same layout.
    val particles = remember(seed) {
        List(count) { i ->
            val r = Random(seed + i)
            // Angle is 0 to 360 degrees, speed 0.5 to 1.5, and size 2 to 6, used later as dp.
            P(r.nextFloat() * 360f, 0.5f + r.nextFloat(), 2f + r.nextFloat() * 4f)
        }
    }
    Canvas(modifier.fillMaxSize()) {
        // Nothing is drawn at or beyond either end of progress, so the burst is invisible before
        // it starts and after it ends.
        if (progress <= 0f || progress >= 1f) return@Canvas
        val c = center
        val p = progress
        // This is a quadratic ease-out: p=0.5 gives 0.75, so the burst spreads fast and then
        // slows.
        val eased = 1f - (1f - p) * (1f - p)
        // The ring grows from 30dp to 200dp. Its alpha falls from 0.6 to 0, and its stroke thins
        // from 6dp + 1px to 1px.
        drawCircle(color.copy(alpha = (1f - p) * 0.6f),
            radius = 30.dp.toPx() + 170.dp.toPx() * eased,
            center = c, style = Stroke(6.dp.toPx() * (1f - p) + 1f))
        particles.forEach { pa ->
            val d = eased * 150.dp.toPx() * pa.speed
            val ang = Math.toRadians(pa.angle.toDouble())
            // Particles fade out fully and shrink to half size as p approaches 1.
            drawCircle(color.copy(alpha = 1f - p), radius = pa.size.dp.toPx() * (1f - p * 0.5f),
                center = Offset(c.x + d * cos(ang).toFloat(), c.y + d * sin(ang).toFloat()))
        }
    }
}
