/*
 * Lets the user pick the two wedding words, either from a preset list or as a custom pair, and
 * shows a preview of the heart animation that uses them. Each recomposition derives one effective
 * pair from the dialog's remembered state, and both the save and preview buttons depend on it
 * being non-null. The preview opens a full-screen dialog that feeds sample names and family labels
 * into HeartShow. A replay counter resets that animation's start time.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.ui.tap.HeartShow
import io.github.ixveren.jiarenxia.ui.tap.TapUiState

/**
 * 改婚礼词弹窗：预设词 + 自定义（两个输入框，每词最多 4 字）。
 * 自定义时生效词组经 [WeddingWords.sanitize] 校验；无效时保存与预览按钮均禁用。
 */
@Composable
fun WeddingWordsDialog(
    current: Pair<String, String>,
    onSave: (Pair<String, String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // A current pair that is not among the presets reopens the dialog in custom mode, with that
    // pair already in the text fields.
    var customMode by remember { mutableStateOf(current !in WeddingWords.PRESETS) }
    var selected by remember { mutableStateOf(current) }
    // Both fields start from the current pair even when it is a preset, so switching to custom
    // pre-fills them with the preset's words.
    var customLeft by remember { mutableStateOf(current.first) }
    var customRight by remember { mutableStateOf(current.second) }
    // 是否正在显示合心动画预览
    var previewing by remember { mutableStateOf(false) }

    // This is recomputed on every recomposition. In custom mode it is whatever sanitize returns,
    // and null means the typed words are invalid. In preset mode it is the selected pair and is
    // never null.
    val effective: Pair<String, String>? = if (customMode) {
        WeddingWords.sanitize(customLeft, customRight)
    } else {
        selected
    }

    if (previewing) {
        // The preview button is disabled while effective is null, but edits can make it null while
        // the preview is already open. The DEFAULT fallback keeps the preview working in that
        // case.
        HeartPreviewDialog(effective ?: WeddingWords.DEFAULT, onClose = { previewing = false })
    }

    // Neither button hides this dialog. The caller must close it in response to onSave or
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { effective?.let(onSave) }, enabled = effective != null) {
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text("婚礼词") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "结为夫妻的合心动画里，两部手机各显示一个词；碰一碰时以读卡端手机的设置为准。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // Tapping a preset row leaves custom mode but keeps the typed text, so switching
                // back to custom restores it.
                WeddingWords.PRESETS.forEach { pair ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                customMode = false
                                selected = pair
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio has no click handler of its own, so taps go to the row's
                        // clickable. It shows as checked only outside custom mode and when its
                        // pair equals the selection.
                        RadioButton(selected = !customMode && selected == pair, onClick = null)
                        Text(WeddingWords.phrase(pair))
                    }
                }
                // Tapping this row only turns on custom mode. The preset selection is kept for
                // when the user switches back.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { customMode = true }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = customMode, onClick = null)
                    Text("自定义")
                }
                if (customMode) {
                    Row {
                        // Each edit turns every '|' into a space and then keeps the first four
                        // characters. For example, "ab|cdef" becomes "ab cd". The limit counts
                        // UTF-16 units, so a character outside the Basic Multilingual Plane uses
                        // two of the four.
                        OutlinedTextField(
                            value = customLeft,
                            onValueChange = {
                                customLeft = it.replace(
                                    '|',
                                    ' ',
                                ).take(4)
                            },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            label = { Text("左词") },
                        )
                        // The spacer's 4dp padding on each side gives an 8dp gap between the two
                        // fields.
                        Spacer(Modifier.padding(4.dp))
                        OutlinedTextField(
                            value = customRight,
                            onValueChange = {
                                customRight = it.replace(
                                    '|',
                                    ' ',
                                ).take(4)
                            },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            label = { Text("右词") },
                        )
                    }
                    Text(
                        "每词最多 4 字",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // This button uses the same enable condition as save, so only a valid pair can be
                // previewed.
                TextButton(onClick = { previewing = true }, enabled = effective != null) {
                    Text("预览")
                }
            }
        },
    )
}

/** 合心动画预览的全屏弹窗（改婚礼词和数据管理页的调试行共用）；[showWife] 为先显示的一侧。 */
@Composable
fun HeartPreviewDialog(words: Pair<String, String>, onClose: () -> Unit, showWife: Boolean = true) {
    // Setting decorFitsSystemWindows to false lets the preview draw under the system bars.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(decorFitsSystemWindows = false)) {
        WeddingWordsPreview(words, onClose, showWife)
    }
}

/** 预览：用示例双方资料播放合心动画，可切换夫妻两侧查看，重播时重新计时。 */
@Composable
private fun WeddingWordsPreview(
    words: Pair<String, String>,
    onClose: () -> Unit,
    wifeFirst: Boolean,
) {
    // Replay increments attempt. Because the start time is keyed on attempt, it is then recomputed
    // 800 ms into the future, and the animation restarts after that short delay.
    var attempt by remember { mutableIntStateOf(0) }
    var showWife by remember { mutableStateOf(wifeFirst) }
    val ceremonyStartedAtMs = remember(attempt) {
        System.currentTimeMillis() + 800L
    }
    // These are sample labels for the wife's side, with the husband's side below. The one shown
    // depends on showWife.
    val wifeVia = listOf(
        TapUiState.FamilyLabel("妻子", "李雪"),
        TapUiState.FamilyLabel("岳父", "李国强"),
        TapUiState.FamilyLabel("岳母", "周淑芬"),
        TapUiState.FamilyLabel("小姨子", "李晴"),
    )
    val husbandVia = listOf(
        TapUiState.FamilyLabel("丈夫", "杨明"),
        TapUiState.FamilyLabel("公公", "杨建国"),
        TapUiState.FamilyLabel("婆婆", "王秀兰"),
        TapUiState.FamilyLabel("大姑子", "杨婷"),
    )
    // The two names swap when the side changes. Flipping the side does not touch attempt, so the
    // current animation timing keeps running. Back and the entry click both close the preview, and
    // contact does nothing here.
    HeartShow(
        myName = if (showWife) "杨明" else "李雪",
        peerName = if (showWife) "李雪" else "杨明",
        showWife = showWife,
        viaLabels = if (showWife) wifeVia else husbandVia,
        moreLabelsCount = 0,
        peerFamilyUnlocked = false,
        insigniaRemainingHours = 0L,
        ceremonyStartedAtMs = ceremonyStartedAtMs,
        onToggleSide = { showWife = !showWife },
        onBack = onClose,
        onContact = {},
        onEntryClick = onClose,
        weddingWords = words,
        onReplay = { attempt++ },
    )
}
