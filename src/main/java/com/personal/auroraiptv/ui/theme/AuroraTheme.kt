/*
 * Builds the app's dark Material 3 theme and publishes the user's appearance choices through
 * composition locals. AuroraTheme turns a UiScale into a multiplier, scales every Material text
 * style by it with the bundled font family, and makes the accent colour the scheme's primary. It
 * then provides the accent, scale, corner radius and animation flag before calling MaterialTheme.
 * Composables below can read these locals directly or through the scaled extensions, which reflect
 * a chosen scale only inside an AuroraTheme.
 */
package com.personal.auroraiptv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.personal.auroraiptv.R
import com.personal.auroraiptv.data.models.AccentColor
import com.personal.auroraiptv.data.models.CardCornerRadius
import com.personal.auroraiptv.data.models.UiScale

/**
 * Used when no AuroraTheme encloses the reader, and also as AuroraTheme's default accent. Being
 * static, a new value recomposes the whole provided subtree instead of tracking individual
 * readers.
 */
val LocalAccentColor = staticCompositionLocalOf { AccentColor.AuroraPink.toComposeColor() }

/** Global UI scale multiplier: 1.0 = base size. Compact = 0.85×; Large = 1.18×. */
val LocalUiScale = staticCompositionLocalOf { 1.0f }

/**
 * Outside AuroraTheme readers get 12.dp; inside it the value comes from the chosen
 * CardCornerRadius.
 */
val LocalCardCornerRadius = staticCompositionLocalOf { 12.dp }

val LocalAnimationsEnabled = staticCompositionLocalOf { true }

private val AuroraFontFamily =
    FontFamily(
        Font(R.font.source_sans_3_regular, FontWeight.Normal),
        Font(R.font.source_sans_3_medium, FontWeight.Medium),
        Font(R.font.source_sans_3_semibold, FontWeight.SemiBold),
        Font(R.font.source_sans_3_bold, FontWeight.Bold),
    )

/**
 * Multiplies the raw number and always returns sp, for example 16.sp under Large gives 16 × 1.18 =
 * 18.88sp.
 */
val TextUnit.scaled: TextUnit
    @Composable get() = (this.value * LocalUiScale.current).sp

val Dp.scaled: Dp
    /**
     * Follows the same multiplier as text, so 20.dp under Compact becomes 17.dp.
     */
    @Composable get() = this * LocalUiScale.current

/** UiScale 3-tier multiplier: Compact=0.85×, Normal=1.0×, Large=1.18×. */
private fun uiScaleMultiplier(scale: UiScale): Float = when (scale) {
    UiScale.Compact -> 0.85f
    UiScale.Normal -> 1.00f
    UiScale.Large -> 1.18f
}

/** Scale the font size of a TextStyle by [factor] (as sp) and apply the Aurora font family. */
private fun TextStyle.withAuroraFont(factor: Float): TextStyle =
    copy(
        fontSize = (fontSize.value * factor).sp,
        fontFamily = AuroraFontFamily,
    )

/**
 * Root theme entry for the Aurora IPTV application.
 *
 * Provides Material 3 dark color scheme derived from [accentColor], proportionally scales all
 * text styles by [uiScale], wraps everything in [CompositionLocalProvider] so any composable can read
 * accent color / scale / radius / animations flag via the top-level CompositionLocal vals.
 */
@Composable
fun AuroraTheme(
    accentColor: Color = LocalAccentColor.current,
    uiScale: UiScale = UiScale.Normal,
    cardCornerRadius: CardCornerRadius = CardCornerRadius.Medium,
    animationsEnabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // This single factor feeds both the typography and LocalUiScale, so Material text and the
    // scaled extensions grow by the same amount.
    val scaleFactor = uiScaleMultiplier(uiScale)

    val colorScheme =
        darkColorScheme(
            primary = accentColor,
            secondary = Color(0xFF9B5CFF),
            tertiary = Color(0xFF5C7CFF),
            background = Color(0xFF090B10),
            onBackground = Color(0xFFF4F7FB),
            surface = Color(0xFF11151F),
            onSurface = Color(0xFFF4F7FB),
        )

    // This is read before this theme's MaterialTheme applies, so it is the enclosing typography.
    // At the root that is Material's default, but inside another AuroraTheme the sizes are scaled
    // twice, for example 0.85 × 0.85.
    val baseTypography = MaterialTheme.typography
    val auroraTypography =
        Typography(
            displayLarge = baseTypography.displayLarge.withAuroraFont(scaleFactor),
            displayMedium = baseTypography.displayMedium.withAuroraFont(scaleFactor),
            displaySmall = baseTypography.displaySmall.withAuroraFont(scaleFactor),
            headlineLarge = baseTypography.headlineLarge.withAuroraFont(scaleFactor),
            headlineMedium = baseTypography.headlineMedium.withAuroraFont(scaleFactor),
            headlineSmall = baseTypography.headlineSmall.withAuroraFont(scaleFactor),
            titleLarge = baseTypography.titleLarge.withAuroraFont(scaleFactor),
            titleMedium = baseTypography.titleMedium.withAuroraFont(scaleFactor),
            titleSmall = baseTypography.titleSmall.withAuroraFont(scaleFactor),
            bodyLarge = baseTypography.bodyLarge.withAuroraFont(scaleFactor),
            bodyMedium = baseTypography.bodyMedium.withAuroraFont(scaleFactor),
            bodySmall = baseTypography.bodySmall.withAuroraFont(scaleFactor),
            labelLarge = baseTypography.labelLarge.withAuroraFont(scaleFactor),
            labelMedium = baseTypography.labelMedium.withAuroraFont(scaleFactor),
            labelSmall = baseTypography.labelSmall.withAuroraFont(scaleFactor),
        )

    // The locals are provided outside MaterialTheme, so every composable in content can read them.
    CompositionLocalProvider(
        LocalAccentColor provides accentColor,
        LocalUiScale provides scaleFactor,
        LocalCardCornerRadius provides cardCornerRadius.dp.dp,
        LocalAnimationsEnabled provides animationsEnabled,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = auroraTypography,
        ) {
            // Merges with the text style MaterialTheme already provides, keeping its scaled size
            // and setting only the font family for plain Text.
            ProvideTextStyle(TextStyle(fontFamily = AuroraFontFamily)) {
                content()
            }
        }
    }
}
