/*
 * Shows one person's detail page in elder mode from an ElderPersonUiState. ElderPersonScreen
 * collects the view model's ui flow, navigates back through onBack as soon as the state reports
 * invalid, and hands the state to ElderPersonContent. The content is one LazyColumn: a back-button
 * row, centered avatar and names, a phone card that is always shown with a dial button per number,
 * and a birthday card only when birthdays exist. ElderDetailCard switches between a flat column
 * and JrxCard depending on the JIASHU style, and ElderHairline separates rows.
 */
package io.github.ixveren.jiarenxia.ui.elder

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard
import io.github.ixveren.jiarenxia.ui.designsystem.PersonAvatar
import io.github.ixveren.jiarenxia.ui.theme.JrxStyle
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxStyle

/** 长辈模式 · 人员详情：头像、标签、电话卡片（号码 + 主号码标记 + 拨打）、生日卡片（日期 + 倒计时）。
 *  状态无效时自动返回。 */
@Composable
fun ElderPersonScreen(
    onBack: () -> Unit,
    viewModel: ElderPersonViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Keyed on ui.invalid, so onBack runs once when the flag turns true, not on every
    // recomposition. ElderPersonContent is still composed from the invalid state until navigation
    // takes effect.
    LaunchedEffect(ui.invalid) { if (ui.invalid) onBack() }
    ElderPersonContent(ui, onBack)
}

/**
 * Unlike the home content, this resolves the context itself and starts the dialer directly, so
 * there is no onCall callback for a caller to replace.
 */
@Composable
fun ElderPersonContent(
    state: ElderPersonUiState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val jiashu = LocalJrxStyle.current == JrxStyle.JIASHU
    val context = LocalContext.current
    Surface(modifier = modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // statusBarsPadding keeps the back row below the status bar. Because the back row is the
        // first item, it scrolls away with the content.
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding()) {
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // backIcon is the file-level lambda holding the arrow with its 返回 content
                    // description.
                    IconButton(onClick = onBack) { backIcon() }
                }
            }
            item {
                Column(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 96 dp avatar is larger than the 56 dp used in the home list rows.
                    PersonAvatar(state.avatarPath, state.label, 96.dp)
                    Spacer(Modifier.height(12.dp))
                    Text(state.label, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    // name is added under the label only when hasTitle is set.
                    if (state.hasTitle) {
                        Text(
                            state.name,
                            style = MaterialTheme.typography.titleLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
            item {
                Spacer(Modifier.height(20.dp))
                ElderDetailCard(jiashu, "电话") {
                    // The phone card is always shown; an empty phone list yields the 没有记电话
                    // placeholder instead of removing the card.
                    if (state.phones.isEmpty()) {
                        Text(
                            "没有记电话",
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    } else {
                        // Every number gets its own dial button, primary or not; isPrimary only
                        // adds the 主号码 caption.
                        state.phones.forEachIndexed { i, p ->
                            if (i > 0) ElderHairline()
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(p.number, style = MaterialTheme.typography.titleLarge)
                                    if (p.isPrimary) {
                                        Text(
                                            "主号码",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                }
                                // The number is dialed exactly as stored. ACTION_DIAL opens the
                                // dialer with it filled in and places no call by itself.
                                FilledTonalButton(onClick = {
                                    context.startActivity(
                                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${p.number}")),
                                    )
                                }) { callButtonText() }
                            }
                        }
                    }
                }
            }
            // Unlike the phone card, the birthday card is left out entirely when there are no
            // birthdays.
            if (state.birthdays.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(16.dp))
                    ElderDetailCard(jiashu, "生日") {
                        state.birthdays.forEachIndexed { i, b ->
                            if (i > 0) ElderHairline()
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The birthday text takes the remaining width, and a non-null
                                // countdown sits at the row end.
                                Text(
                                    b.text,
                                    style = MaterialTheme.typography.titleLarge,
                                    modifier = Modifier.weight(1f),
                                )
                                if (b.countdown != null) {
                                    Text(
                                        b.countdown,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The final 32 dp spacer keeps the last card off the bottom edge.
            item {
                bottomSpacer()
            }
        }
    }
}

/**
 * Puts a bold title above content. Both branches span the full width with 16 dp horizontal
 * padding: JIASHU uses a plain column, and other styles use JrxCard.
 */
@Composable
private fun ElderDetailCard(jiashu: Boolean, title: String, content: @Composable ColumnScope.() -> Unit) {
    val body: @Composable ColumnScope.() -> Unit = {
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        content()
    }
    if (jiashu) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) { body() }
    } else {
        // body is passed as JrxCard's content, so JrxCard supplies the ColumnScope for the title
        // and rows.
        JrxCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp), content = body)
    }
}

private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
}

private val callButtonText: @Composable RowScope.() -> Unit = {
    Text("打电话")
}

/**
 * Declared as a LazyItemScope extension so it can be invoked directly inside item {}.
 */
private val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(32.dp))
}
