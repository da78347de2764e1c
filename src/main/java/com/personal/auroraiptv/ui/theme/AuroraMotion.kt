package com.personal.auroraiptv.ui.theme

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A soft spring that settles with barely any overshoot. */
fun <T> auroraSmoothSpring(): SpringSpec<T> = spring<T>(dampingRatio = 0.92f, stiffness = Spring.StiffnessMediumLow)

/** A spring that can overshoot a little (dampingRatio < 1). */
fun <T> auroraBouncySpring(): SpringSpec<T> = spring<T>(dampingRatio = 0.62f, stiffness = Spring.StiffnessMediumLow)

/** A quick, practically non-bouncing spring for UI micro-interactions. */
fun <T> auroraSnappySpring(): SpringSpec<T> = spring<T>(dampingRatio = 0.78f, stiffness = Spring.StiffnessMedium)

/**
 * Focus-responsive spec that collapses to an instant change when animations are disabled
 * via [LocalAnimationsEnabled].
 */
@Composable
fun <T> auroraResponsiveSpec(): FiniteAnimationSpec<T> {
    val enabled = LocalAnimationsEnabled.current
    return if (enabled) auroraSnappySpring() else snap()
}

/** Outer, colored focus glow for a surface. Draws behind the content — use
 *  `Modifier.focusGlow(...).clip(shape)` so the fill stays clean. */
@Composable
fun Modifier.focusGlow(
    focused: Boolean,
    color: Color,
    shape: Shape,
    elevation: Dp = 22.dp,
    intensity: Float = 1f,
): Modifier {
    val alpha by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = auroraResponsiveSpec(),
        label = "focus-glow-alpha",
    )
    // Paint and sizes are built only when the cache is rebuilt; alpha is read only inside
    // onDrawBehind, so the fading glow just redraws.
    return this.drawWithCache {
        // Blur and corner radius derive from elevation and the stroke is half the blur, e.g.
        // 22.dp at density 2 gives 44px: blur 30.8, corner radius 19.8, stroke 15.4.
        val blur = elevation.toPx() * 0.70f
        val cornerRadius = elevation.toPx() * 0.45f
        val paint = Paint()
        paint.asFrameworkPaint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.STROKE
            strokeWidth = 0.5f * blur
            maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
        }
        onDrawBehind {
            val glowAlpha = alpha
            // Skip the draw entirely once the glow has faded out.
            if (glowAlpha > 0f) {
                // Peak opacity is 200 of 255 at intensity 1; e.g. glowAlpha = 0.5 gives 100.
                // Intensities above 1 reach the 255 cap early. The alpha of color is ignored.
                paint.asFrameworkPaint().color = android.graphics.Color.argb(
                    (glowAlpha * 200f * intensity).toInt().coerceIn(0, 255),
                    (color.red * 255).toInt(),
                    (color.green * 255).toInt(),
                    (color.blue * 255).toInt(),
                )
                drawContext.canvas.drawRoundRect(
                    0f, 0f, size.width, size.height,
                    cornerRadius, cornerRadius, paint,
                )
            }
        }
    }
}

// Flat slate → light-slate sweep, kept in a mid-dark luminance band.
private val ShimmerBase = Color(0xFF1A1F2E)
private val ShimmerHighlight = Color(0xFF2C334A)

/** Shimmer skeleton placeholder. Animates a diagonal highlight sweep over a flat `base`. */
@Composable
fun Modifier.shimmer(
    base: Color = ShimmerBase,
    highlight: Color = ShimmerHighlight,
    durationMillis: Int = 1400,
): Modifier {
    val transition = rememberInfiniteTransition(label = "shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis, easing = LinearEasing)),
        label = "shimmer-progress",
    )
    // Reading progress here rebuilds the cache, and so the brush, on every animation frame.
    return this.drawWithCache {
        val w = size.width
        val h = size.height
        // The highlight band spans 1.4 widths, so it starts and ends fully off the surface.
        val span = w * 1.4f
        // With w = 100, span = 140: progress 0 puts the band at -140..0, left of the surface.
        // Progress 1 puts it at 100..240, to the right.
        val start = -span + (w + span) * progress
        val brush = Brush.linearGradient(
            colors = listOf(base, highlight, base),
            start = Offset(start, 0f),
            end = Offset(start + span, h),
        )
        onDrawBehind {
            drawRect(color = base, size = androidx.compose.ui.geometry.Size(w, h))
            drawRect(brush = brush, size = androidx.compose.ui.geometry.Size(w, h))
        }
    }
}

/** Animate a uniform scale up slightly when [focused]. */
@Composable
fun rememberFocusScale(focused: Boolean, target: Float = 1.06f): Float {
    val scale by animateFloatAsState(
        targetValue = if (focused) target else 1f,
        animationSpec = auroraResponsiveSpec(),
        label = "focus-scale",
    )
    return scale
}
