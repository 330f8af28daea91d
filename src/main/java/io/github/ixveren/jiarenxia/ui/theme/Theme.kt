/*
 * Builds the app's colours from a style plus a light or dark choice. scheme yields the Material
 * colour scheme and jrxColors the extra colours. JrxTheme resolves dark from the theme mode and
 * provides the style, the extra colours and a font-scaled density. It then wraps the content in
 * MaterialTheme.
 */
package io.github.ixveren.jiarenxia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import io.github.ixveren.jiarenxia.data.settings.ThemeMode

/** 家书 (warm paper and ink) or 经典 (plain Material). */
enum class JrxStyle { JIASHU, CLASSIC }

/** Colours the app reads beside the Material scheme. */
data class JrxColors(val pageHeaderBackground: Color, val seal: Color, val warning: Color)

val AccentRed = Color(0xFFB3261E)
val InkSoft = Color(0xFF5F5A55)

/**
 * These defaults apply only where the locals are read outside JrxTheme. Being static, a change of
 * provided value recomposes the whole subtree below the provider.
 */
val LocalJrxStyle = staticCompositionLocalOf { JrxStyle.JIASHU }
val LocalJrxColors = staticCompositionLocalOf { jrxColors(JrxStyle.JIASHU, dark = false) }

fun jrxColors(style: JrxStyle, dark: Boolean): JrxColors = when (style) {
    JrxStyle.JIASHU -> if (dark) JrxColors(Color(0xFF2B2522), Color(0xFFE57367), Color(0xFFFFB74D))
        else JrxColors(Color(0xFFF6EEDF), Color(0xFFB3261E), Color(0xFFC75B00))
    JrxStyle.CLASSIC -> if (dark) JrxColors(Color(0xFF1F2630), Color(0xFF9ECAFF), Color(0xFFFFB74D))
        else JrxColors(Color(0xFFE3ECF7), Color(0xFF1565C0), Color(0xFFC75B00))
}

internal fun scheme(style: JrxStyle, dark: Boolean) = when (style) {
    JrxStyle.JIASHU -> if (dark) darkColorScheme(primary = Color(0xFFE8A39B), background = Color(0xFF1E1A18), surface = Color(0xFF1E1A18))
        else lightColorScheme(primary = Color(0xFF9C2A22), background = Color(0xFFFBF6EC), surface = Color(0xFFFBF6EC))
    // CLASSIC sets only primary, so every other colour role keeps Material's defaults.
    JrxStyle.CLASSIC -> if (dark) darkColorScheme(primary = Color(0xFF9ECAFF))
        else lightColorScheme(primary = Color(0xFF1565C0))
}

/** Applies the settings' theme mode, style and font scale to everything inside. */
@Composable
fun JrxTheme(mode: ThemeMode, style: JrxStyle, fontScale: Float, content: @Composable () -> Unit) {
    val dark = when (mode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // SYSTEM follows the device's dark setting and recomposes when that setting changes.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val density = LocalDensity.current
    // The setting multiplies the system font scale, so 1.15 × 1.2 gives 1.38. Only sp text grows;
    // dp sizes stay the same because density is left unchanged.
    CompositionLocalProvider(
        LocalJrxStyle provides style,
        LocalJrxColors provides jrxColors(style, dark),
        LocalDensity provides Density(density.density, density.fontScale * fontScale),
    ) {
        MaterialTheme(colorScheme = scheme(style, dark), content = content)
    }
}
