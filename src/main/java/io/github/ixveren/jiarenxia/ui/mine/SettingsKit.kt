/*
 * Shared building blocks for the mine pages. SettingsScaffold gives a page its top bar and
 * scrolling column. SettingsGroup and MineCard wrap rows in a JrxCard. SettingsNavRow and
 * SettingsSwitchRow share the 22dp icon, 12dp gap and RowTexts layout. The 34dp start inset of
 * RowDivider lines the divider up with that text.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard

/** A settings page: top bar with back, then a scrolling column. */
@Composable
fun SettingsScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The inner padding from Scaffold is applied before verticalScroll, so the scroll area starts
    // below the top bar. The horizontal padding sits inside the scroll area.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            content = content,
        )
    }
}

/** A titled card of rows. */
@Composable
fun SettingsGroup(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // With a title, the group gets a primary-colored label with a 16dp top gap. Without one, it
    // gets a 12dp gap only.
    if (title != null) {
        Text(
            title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(start = 4.dp, top = 16.dp, bottom = 6.dp),
        )
    } else {
        Spacer(Modifier.padding(top = 12.dp))
    }
    JrxCard(Modifier.fillMaxWidth(), content = content)
}

/** A small grey (or [tinted]) note under a group. */
@Composable
fun SettingsHint(text: String, top: Boolean = true, tinted: Boolean = false) {
    // top chooses an 8dp gap above the hint, or 4dp when it sits close under something else.
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = if (tinted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = if (top) 8.dp else 4.dp, bottom = 4.dp),
    )
}

/** A row that opens something; [value] is the text on the right, [destructive] makes the row red. */
@Composable
fun SettingsNavRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    showChevron: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // A destructive row uses the error color for both icon and title. The subtitle and value stay
    // onSurfaceVariant.
    val tint = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    // clickable comes before padding, so the vertical padding is part of the touch area and the
    // ripple.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(22.dp), tint = tint)
        Spacer(Modifier.width(12.dp))
        RowTexts(title, subtitle, if (destructive) tint else MaterialTheme.colorScheme.onSurface)
        // The value is capped at 160dp wide, so a long value cannot squeeze out the title, which
        // takes the remaining width through RowTexts.
        if (value != null) {
            Text(
                value,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp).widthIn(max = 160.dp),
            )
        }
        if (showChevron) {
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A row with a switch; the whole row toggles it. */
@Composable
fun SettingsSwitchRow(
    title: String = "",
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    subtitle: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    // toggleable on the whole row, with Role.Switch, makes the row the single control for touch
    // and accessibility. A disabled row does not toggle.
    Row(
        Modifier.fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
        }
        RowTexts(title, subtitle, MaterialTheme.colorScheme.onSurface)
        // trailing sits between the texts and the switch.
        trailing?.invoke()
        Spacer(Modifier.width(8.dp))
        // onCheckedChange is null so the Switch does not handle input itself. Every toggle goes
        // through the row, and it is reported only once.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * The RowScope receiver is needed for weight(1f). The texts take all free width, which pushes the
 * value, chevron, trailing content or switch to the end.
 */
@Composable
private fun RowScope.RowTexts(title: String, subtitle: String?, color: Color) {
    Column(Modifier.weight(1f)) {
        Text(title, style = MaterialTheme.typography.bodyLarge, color = color)
        // With no subtitle, only the title line is drawn.
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The line between two rows of a group. */
@Composable
fun RowDivider() {
    // The 34dp start inset equals the 22dp icon plus the 12dp gap, so the line begins under the
    // row text, not under the icon.
    HorizontalDivider(Modifier.padding(start = 34.dp), color = MaterialTheme.colorScheme.outlineVariant)
}

/** The line between two feature rows of the modules page. */
@Composable
fun UnitDivider() {
    // Unlike RowDivider, this line spans the full width, with 6dp of space above and below.
    HorizontalDivider(Modifier.padding(vertical = 6.dp), color = MaterialTheme.colorScheme.outlineVariant)
}

/** A full-width card of the mine pages. */
@Composable
fun MineCard(content: @Composable ColumnScope.() -> Unit) {
    // The gap is 12dp, the same as an untitled SettingsGroup.
    Spacer(Modifier.padding(top = 12.dp))
    JrxCard(Modifier.fillMaxWidth(), content = content)
}

/** A card's header: icon and title. */
@Composable
fun CardRow(icon: ImageVector, title: String) {
    // The header uses the same 22dp icon and 12dp gap as the rows, so its title lines up with the
    // row texts.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}
