/*
 * Draws the 我的 page inside a SettingsScaffold. After a top gap comes the update section, then one
 * untitled group of five navigation rows with dividers between them. Each row only calls the
 * callback passed in, so the caller decides where each row leads.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Share
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 我的: the update switch and the rows to the settings pages. */
@Composable
fun MineScreen(
    onBack: () -> Unit,
    onAppearance: () -> Unit,
    onModules: () -> Unit,
    onAbout: () -> Unit,
    onDataManage: () -> Unit,
    onShareConnect: () -> Unit,
) {
    SettingsScaffold(title = "我的", onBack = onBack) {
        Spacer(Modifier.height(10.dp))
        UpdateSection()
        // A null title draws only a 12dp gap instead of a heading.
        SettingsGroup(null) {
            SettingsNavRow(Icons.Rounded.Share, "共享与连接", onClick = onShareConnect)
            // Dividers go only between rows, never after the last one.
            RowDivider()
            SettingsNavRow(Icons.Rounded.Palette, "外观与字号", onClick = onAppearance)
            RowDivider()
            SettingsNavRow(Icons.Rounded.Apps, "功能介绍与管理", onClick = onModules)
            RowDivider()
            SettingsNavRow(Icons.Rounded.Storage, "数据管理", onClick = onDataManage)
            RowDivider()
            SettingsNavRow(Icons.Rounded.Info, "帮助与关于", onClick = onAbout)
        }
        // This bottom gap keeps the last card off the end of the scrolling column.
        Spacer(Modifier.height(16.dp))
    }
}
