/*
 * Builds the app's Material 3 color scheme from AuroraTokens and supplies colors for named contact
 * lists. AuroraTheme picks the dark or light token set from the system setting and hands the
 * resulting scheme to MaterialTheme for all composables inside it. listColor is separate from the
 * theme: it maps a stored color name to a fixed opaque color.
 */
package io.github.quatetix.contacts

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // Read inside the composable, so a change to the system dark setting recomposes this theme
    // with the other scheme.
    val dark = isSystemInDarkTheme()
    // Primary and secondary get the same accent and container colors, so secondary-styled
    // components look like primary ones. The surface-container tiers collapse onto three tokens:
    // lowest and dim use background, low and container use surface, high, highest and variant use
    // elevated. surfaceBright differs: elevated in dark, surface in light.
    val scheme: ColorScheme = if (dark) darkColorScheme(
        primary = AuroraTokens.DarkAccent,
        onPrimary = AuroraTokens.DarkOnAccent,
        primaryContainer = AuroraTokens.DarkElevated,
        onPrimaryContainer = AuroraTokens.DarkText,
        secondary = AuroraTokens.DarkAccent,
        onSecondary = AuroraTokens.DarkOnAccent,
        secondaryContainer = AuroraTokens.DarkElevated,
        onSecondaryContainer = AuroraTokens.DarkText,
        background = AuroraTokens.DarkBackground,
        onBackground = AuroraTokens.DarkText,
        surface = AuroraTokens.DarkSurface,
        onSurface = AuroraTokens.DarkText,
        surfaceContainerHighest = AuroraTokens.DarkElevated,
        onSurfaceVariant = AuroraTokens.DarkSecondary,
        outline = AuroraTokens.DarkBorder,
        surfaceBright = AuroraTokens.DarkElevated,
        surfaceContainerHigh = AuroraTokens.DarkElevated,
        surfaceVariant = AuroraTokens.DarkElevated,
        surfaceContainer = AuroraTokens.DarkSurface,
        surfaceContainerLow = AuroraTokens.DarkSurface,
        surfaceContainerLowest = AuroraTokens.DarkBackground,
        surfaceDim = AuroraTokens.DarkBackground,
    ) else lightColorScheme(
        primary = AuroraTokens.LightAccent,
        onPrimary = AuroraTokens.LightOnAccent,
        primaryContainer = AuroraTokens.LightElevated,
        onPrimaryContainer = AuroraTokens.LightText,
        secondary = AuroraTokens.LightAccent,
        onSecondary = AuroraTokens.LightOnAccent,
        secondaryContainer = AuroraTokens.LightElevated,
        onSecondaryContainer = AuroraTokens.LightText,
        background = AuroraTokens.LightBackground,
        onBackground = AuroraTokens.LightText,
        surface = AuroraTokens.LightSurface,
        onSurface = AuroraTokens.LightText,
        surfaceContainerHighest = AuroraTokens.LightElevated,
        onSurfaceVariant = AuroraTokens.LightSecondary,
        outline = AuroraTokens.LightBorder,
        surfaceBright = AuroraTokens.LightSurface,
        surfaceContainerHigh = AuroraTokens.LightElevated,
        surfaceVariant = AuroraTokens.LightElevated,
        surfaceContainer = AuroraTokens.LightSurface,
        surfaceContainerLow = AuroraTokens.LightSurface,
        surfaceContainerLowest = AuroraTokens.LightBackground,
        surfaceDim = AuroraTokens.LightBackground,
    )
    // Composables inside content read these colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = scheme, content = content)
}

/**
 * Matching is exact and case-sensitive, so "Sky" or an unknown name falls to DarkAccent, even in
 * the light theme.
 */
fun listColor(name: String) = when (name) {
    "green" -> Color(0xFF55BD8B)
    "amber" -> Color(0xFFF0AD5E)
    "purple" -> Color(0xFFBA93E8)
    "salmon" -> Color(0xFFE8A9A4)
    "pink" -> Color(0xFFED83AB)
    "coral" -> Color(0xFFF07178)
    "yellow" -> Color(0xFFE8C66A)
    "magenta" -> Color(0xFFCF86E8)
    "sky" -> Color(0xFF72ACFF)
    "brown" -> Color(0xFFBCAA83)
    "neutral" -> Color(0xFF8B9BAF)
    else -> AuroraTokens.DarkAccent
}
