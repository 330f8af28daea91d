/*
 * Turns one app colour style into the widget's colour providers. Each provider is either fixed to
 * the light or dark scheme, or is a day/night pair of both. Every public field is computed once,
 * at construction, by handing pick a selector from a scheme to a colour. pick reads light, dark
 * and mode, and Kotlin initialises properties in declaration order, so those three must stay above
 * the colour fields.
 */
package io.github.ixveren.jiarenxia.widget

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.glance.unit.ColorProvider
import io.github.ixveren.jiarenxia.data.settings.WidgetThemeMode
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import io.github.ixveren.jiarenxia.ui.theme.scheme
import androidx.glance.color.ColorProvider as DayNight

/** The widget's colours from the app's scheme of [themeStyle]: light, dark, or following the system ([themeMode]). */
class WidgetColors(themeMode: WidgetThemeMode?, themeStyle: JrxStyle?) {
    /**
     * A null style falls back to JIASHU, and a null mode falls back to SYSTEM.
     */
    private val light = scheme(themeStyle ?: JrxStyle.JIASHU, dark = false)
    private val dark = scheme(themeStyle ?: JrxStyle.JIASHU, dark = true)
    private val mode = themeMode ?: WidgetThemeMode.SYSTEM

    private fun pick(color: (ColorScheme) -> Color): ColorProvider = when (mode) {
        WidgetThemeMode.LIGHT -> ColorProvider(color(light))
        WidgetThemeMode.DARK -> ColorProvider(color(dark))
        // Both colours are resolved here, and Glance picks day or night when it draws.
        WidgetThemeMode.SYSTEM -> DayNight(day = color(light), night = color(dark))
    }

    val surface = pick { it.surface }
    val text = pick { it.onSurface }
    val secondary = pick { it.onSurfaceVariant }
    val hairline = pick { it.outlineVariant }
    val error = pick { it.error }
    val primary = pick { it.primary }
    val onPrimary = pick { it.onPrimary }
    val primaryContainer = pick { it.primaryContainer }
    val onPrimaryContainer = pick { it.onPrimaryContainer }
    /**
     * This is onPrimaryContainer at 70% opacity.
     */
    val onPrimaryContainerMuted = pick { it.onPrimaryContainer.copy(alpha = 0.7f) }
    val secondaryContainer = pick { it.secondaryContainer }
    val onSecondaryContainer = pick { it.onSecondaryContainer }
    val tertiaryContainer = pick { it.tertiaryContainer }
    val onTertiaryContainer = pick { it.onTertiaryContainer }
    val memorialContainer = pick { it.surfaceVariant }
    val onMemorialContainer = pick { it.onSurfaceVariant }
    val contactContainer = pick { it.inversePrimary }
    val onContactContainer = pick { it.onSurface }
    val focusBadge = pick { it.surface }
}
