/*
 * Renders the appearance settings: theme style, in-app light/dark mode, desktop widget colours,
 * font scale and elder mode. AppearanceScreen collects the view model's ui state and passes its
 * values to AppearanceContent, along with the view model's setters as callbacks. AppearanceContent
 * stores no settings itself. It only reports choices back through those callbacks. Each enum
 * picker turns the entries into labels and passes the selected entry's index to StyleOptions, and
 * the tapped index is mapped back through the same entries list. The font slider and the
 * elder-mode confirmation are the only local state.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Elderly
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.data.settings.ThemeMode
import io.github.ixveren.jiarenxia.data.settings.WidgetThemeMode
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxColors
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxStyle
import kotlin.math.roundToInt

@Composable
fun AppearanceScreen(onBack: () -> Unit, viewModel: MineViewModel = hiltViewModel()) {
    // The ui state is collected with lifecycle awareness, so each new emission recomposes
    // AppearanceContent with fresh setting values.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    AppearanceContent(
        themeMode = ui.themeMode,
        themeStyle = ui.themeStyle,
        widgetThemeMode = ui.widgetThemeMode,
        fontScaleFactor = ui.fontScaleFactor,
        elderMode = ui.elderMode,
        onThemeMode = viewModel::setThemeMode,
        onThemeStyle = viewModel::setThemeStyle,
        onWidgetThemeMode = viewModel::setWidgetThemeMode,
        onFontScale = viewModel::setFontScaleFactor,
        onElderMode = viewModel::setElderMode,
        onBack = onBack,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppearanceContent(
    themeMode: ThemeMode,
    themeStyle: JrxStyle,
    widgetThemeMode: WidgetThemeMode,
    fontScaleFactor: Float,
    elderMode: Boolean,
    onThemeMode: (ThemeMode) -> Unit,
    onThemeStyle: (JrxStyle) -> Unit,
    onWidgetThemeMode: (WidgetThemeMode) -> Unit,
    onFontScale: (Float) -> Unit,
    onElderMode: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    // This reads the style currently provided through LocalJrxStyle, not the themeStyle argument,
    // so the slider colours follow whatever theme is applied around this screen.
    val jiashu = LocalJrxStyle.current == JrxStyle.JIASHU
    var showElderConfirm by remember { mutableStateOf(false) }

    SettingsScaffold(title = "外观与字号", onBack = onBack) {
        SettingsGroup(title = "主题") {
            // Labels and the selected index both come from JrxStyle.entries in the same order, so
            // label i always matches entries[i]. The when has no else branch, so a new JrxStyle
            // entry fails to compile until it gets a label.
            StyleOptions(
                labels = JrxStyle.entries.map {
                    when (it) {
                        JrxStyle.JIASHU -> "家书"
                        JrxStyle.CLASSIC -> "经典"
                    }
                },
                selected = JrxStyle.entries.indexOf(themeStyle),
                onSelect = { onThemeStyle(JrxStyle.entries[it]) },
            )
            SettingsHint("「家书」是纸墨风的改版样式；「经典」是原来的暖白样式。切换即全 App 生效。")
        }

        SettingsGroup(title = "深浅模式") {
            StyleOptions(
                labels = ThemeMode.entries.map {
                    when (it) {
                        ThemeMode.LIGHT -> "浅色"
                        ThemeMode.DARK -> "深色"
                        ThemeMode.SYSTEM -> "跟随系统"
                    }
                },
                selected = ThemeMode.entries.indexOf(themeMode),
                onSelect = { onThemeMode(ThemeMode.entries[it]) },
            )
            SettingsHint("深浅模式管 App 内界面。")
        }

        SettingsGroup(title = "桌面插件配色") {
            StyleOptions(
                labels = WidgetThemeMode.entries.map {
                    when (it) {
                        WidgetThemeMode.LIGHT -> "浅色"
                        WidgetThemeMode.DARK -> "深色"
                        WidgetThemeMode.SYSTEM -> "跟随系统"
                    }
                },
                selected = WidgetThemeMode.entries.indexOf(widgetThemeMode),
                onSelect = { onWidgetThemeMode(WidgetThemeMode.entries[it]) },
            )
            SettingsHint("只管桌面「家事时间线」插件：系统深色时也可以让插件保持浅色。")
        }

        SettingsGroup(title = "字体大小") {
        // This draft value is keyed on fontScaleFactor. It resets whenever the stored value
        // changes, for example after the saved scale comes back through the ui state.
        var scale by remember(fontScaleFactor) { mutableFloatStateOf(fontScaleFactor) }
        // Rounding avoids float noise in the label: 1.15f * 100 is slightly below 115, and
        // truncating it would show 114.
        val pct = (scale * 100).roundToInt()
        Text(text = "字号 $pct%", style = MaterialTheme.typography.titleMedium)
        // The slider only updates the local draft while dragging. The label and preview text
        // follow the draft live, for example 1.0 to 1.25 shows 125%.
        Slider(
            value = scale,
            onValueChange = { scale = it },
            valueRange = 0.85f..1.6f,
            steps = 14, // 0.05 步进，共 16 档
            onValueChangeFinished = { onFontScale(scale) },
            colors = if (jiashu) SliderDefaults.colors(
                thumbColor = LocalJrxColors.current.seal,
                activeTrackColor = MaterialTheme.colorScheme.onSurface,
                inactiveTrackColor = MaterialTheme.colorScheme.outlineVariant,
            ) else SliderDefaults.colors(),
        )
        Spacer(Modifier.height(10.dp))
            Column(modifier = Modifier.fillMaxWidth().padding(top = 2.dp)) {
            // 预览文字按当前滑块比例放大 bodyLarge
            val base = MaterialTheme.typography.bodyLarge
            Text(
                text = "示例：妈妈的生日还有 3 天",
                style = base.copy(fontSize = base.fontSize * scale),
            )
            // The 85%–160% shown here must be kept in step with valueRange above.
            Text(
                text = "在手机系统字号之上再调整，85%–160%。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        }

        SettingsHint("字号对全 App 生效，不影响系统其他应用。")

        SettingsGroup(title = "长辈模式") {
            // Tapping the row only opens the confirmation dialog. Elder mode is turned on only
            // from the dialog's confirm button.
            SettingsNavRow(
                icon = Icons.Rounded.Elderly,
                title = "长辈模式",
                value = "只看家人、打电话和提醒，字更大，不能改资料",
                onClick = { showElderConfirm = true },
            )
        }

        // Confirming hides the dialog first and then calls onElderMode(true). Dismissing, or
        // tapping outside, only hides it. Nothing on this screen passes false to onElderMode.
        if (showElderConfirm) {
            AlertDialog(
                onDismissRequest = { showElderConfirm = false },
                confirmButton = {
                    TextButton(onClick = { showElderConfirm = false; onElderMode(true) }) { Text("打开") }
                },
                dismissButton = { TextButton(onClick = { showElderConfirm = false }) { Text("先不") } },
                title = { Text("开启长辈模式？") },
                text = { ElderModeConfirmDialogBody() },
            )
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Fixed explanatory text for the confirmation dialog body. It holds no state and takes no
 * parameters.
 */
@Composable
fun ElderModeConfirmDialogBody() {
    Text(
        "适合装在家里长辈的手机上：只保留看家人、打电话和最近的日子，字号放大，资料不能修改。\n\n" +
            "要退出时，在长辈模式页面最下方长按「退出长辈模式」3 秒。\n\n" +
            "建议在这台手机上同时安装「守护侠」：太久没人用手机时会响铃确认，没人应答就通知家人。" +
            "可以在“我的”或“帮助与关于”里找到下载入口。",
    )
}

/**
 * Draws a single-choice row of labels and reports the tapped index through onSelect. In the JIASHU
 * style it draws plain text columns with an underline under the selected one. Otherwise it draws a
 * full-width Material segmented button row. An index outside 0 until labels.size, such as -1,
 * simply leaves nothing highlighted.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StyleOptions(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val jiashu = LocalJrxStyle.current == JrxStyle.JIASHU
    if (jiashu) {
        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
            labels.forEachIndexed { i, s ->
                val isSelected = i == selected
                // Clipping before clickable keeps the press ripple inside the rounded shape.
                // Padding comes after clickable, so the 4.dp margin also counts as touch area.
                Column(
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        .clickable(role = Role.Button) { onSelect(i) }
                        .padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The selected label is bold and uses onSurface. Unselected labels are normal
                    // weight and use onSurfaceVariant.
                    Text(
                        s,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        color = if (isSelected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(3.dp))
                    // The underline is always laid out and only painted transparent when not
                    // selected. This keeps every column the same height, so labels do not shift
                    // when the selection changes.
                    Box(
                        Modifier
                            .height(2.dp)
                            .width(30.dp)
                            .background(if (isSelected) LocalJrxColors.current.seal else Color.Transparent),
                    )
                }
            }
        }
    } else {
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            labels.forEachIndexed { i, s ->
                SegmentedButton(
                    shape = SegmentedButtonDefaults.itemShape(index = i, count = labels.size),
                    selected = i == selected,
                    onClick = { onSelect(i) },
                ) { Text(s) }
            }
        }
    }
}
