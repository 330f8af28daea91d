/*
 * Shows one phone's half of a heart ceremony that is split across two phones held side by side. A
 * countdown state re-reads the clock until the shared start time. When it reaches zero, `started`
 * flips the animation target, and the animated `away` value slides the half-heart path in from
 * outside the screen edge. `showWife` decides three things: the edge the half hugs, the direction
 * it is drawn in, and which of the two wedding words sits on it. Below the heart come the optional
 * memorial text, the list of newly gained relatives, and the replay, swap-side and done buttons.
 */
package io.github.ixveren.jiarenxia.ui.tap

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.ixveren.jiarenxia.ui.designsystem.jrxActionShape
import io.github.ixveren.jiarenxia.ui.theme.AccentRed
import kotlinx.coroutines.delay

/**
 * 合心仪式：两部手机并排，各显示半颗心和一个婚礼词（[showWife] 时为右半颗、右词）。
 * [ceremonyStartedAtMs] 之前倒计时，到点半颗心从外侧移入；下面是纪念语和提示（同一对再碰时），再列出这次结亲多出来的家人。
 */
@Composable
fun HeartShow(
    myName: String,
    peerName: String,
    showWife: Boolean,
    viaLabels: List<TapUiState.FamilyLabel>,
    moreLabelsCount: Int,
    peerFamilyUnlocked: Boolean,
    insigniaRemainingHours: Long,
    ceremonyStartedAtMs: Long,
    onToggleSide: () -> Unit,
    onBack: () -> Unit,
    onContact: () -> Unit,
    onEntryClick: () -> Unit,
    weddingWords: Pair<String, String>,
    onReplay: () -> Unit,
    memorialLine: String = "",
    memorialHint: String? = null,
) {
    // The system back gesture goes to the caller's onBack rather than to default navigation.
    BackHandler(onBack = onBack)
    // 离开场还有多少毫秒；每跳一秒都重读时钟，两部手机在同一时刻开场，不因卡顿而拖后。
    val left by produceState(ceremonyStartedAtMs - System.currentTimeMillis(), ceremonyStartedAtMs) {
        // The state is keyed on the start time, so a new start time restarts the countdown. If the
        // start has already passed, the loop never runs and the heart shows at once.
        while (value > 0) {
            // Sleeps only until the next whole second of the remaining time. With 2350 ms left it
            // waits (2349 % 1000) + 1 = 350 ms, and from 2000 ms it waits 1000 ms, so the digit
            // changes exactly on the second boundary.
            delay((value - 1) % 1000L + 1L)
            value = ceremonyStartedAtMs - System.currentTimeMillis()
        }
    }
    val started = left <= 0
    // 0 = 就位；1 = 还在屏幕外侧。
    val away by animateFloatAsState(if (started) 0f else 1f, tween(1200), label = "half")
    Surface(Modifier.fillMaxSize(), color = Color(0xFFFFF4F2)) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("$myName ♥ $peerName", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            Box(Modifier.fillMaxWidth().height(220.dp), contentAlignment = Alignment.Center) {
                if (!started) {
                    // Rounds up: 2350 ms shows 3, 2000 ms shows 2 and 1 ms shows 1, so 0 is never
                    // shown before the heart appears.
                    Text("${(left + 999) / 1000}", fontSize = 64.sp, color = AccentRed)
                } else {
                    Canvas(Modifier.fillMaxSize()) {
                        // Each half is 0.45 of the box height wide, so in the 220 dp box it is 99
                        // dp wide, and the whole heart across both phones is 198 dp.
                        val w = size.height * 0.45f
                        val h = size.height
                        // 平边贴着屏幕边：右半颗在左边缘，左半颗在右边缘。
                        val x0 = if (showWife) 0f - away * w else size.width + away * w
                        // d is the drawing direction away from the flat edge: +1 grows rightward
                        // from the left edge and -1 grows leftward from the right edge. At away =
                        // 1 the whole half, from x0 to x0 + d·w, lies just outside the screen.
                        val d = if (showWife) 1f else -1f
                        // The path starts on the flat edge at 28 % of the height and curves over
                        // the top lobe to the outer side at full width. It then sweeps down to the
                        // point at the bottom of the flat edge, and close() draws the flat edge
                        // back up.
                        val half = Path().apply {
                            moveTo(x0, h * 0.28f)
                            cubicTo(x0, h * 0.02f, x0 + d * w, h * 0.0f, x0 + d * w, h * 0.32f)
                            cubicTo(x0 + d * w, h * 0.62f, x0 + d * w * 0.3f, h * 0.8f, x0, h)
                            close()
                        }
                        drawPath(half, AccentRed)
                    }
                    // The word sits on the same side as the half heart, white over its red. When
                    // showWife is false it is the pair's first word, otherwise the second.
                    Text(
                        if (showWife) weddingWords.second else weddingWords.first,
                        fontSize = 40.sp,
                        color = Color.White,
                        modifier = Modifier.align(if (showWife) Alignment.CenterStart else Alignment.CenterEnd)
                            .padding(horizontal = 24.dp),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // The memorial line is skipped when empty and the hint when null. The relatives
            // heading appears only if there is at least one label, and moreLabelsCount counts the
            // relatives not listed.
            if (memorialLine.isNotEmpty()) Text(memorialLine, style = MaterialTheme.typography.titleMedium)
            memorialHint?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.tertiary) }
            if (viaLabels.isNotEmpty()) {
                Text("从今天起，你多了这些家人", style = MaterialTheme.typography.titleSmall)
                viaLabels.forEach { Text("${it.title} ${it.name}", style = MaterialTheme.typography.bodyLarge) }
                if (moreLabelsCount > 0) Text("还有 $moreLabelsCount 位", style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onReplay) { Text("重播") }
                TextButton(onClick = onToggleSide) { Text("换半边") }
            }
            Button(onClick = onEntryClick, modifier = Modifier.fillMaxWidth(), shape = jrxActionShape()) { Text("完成") }
        }
    }
}
