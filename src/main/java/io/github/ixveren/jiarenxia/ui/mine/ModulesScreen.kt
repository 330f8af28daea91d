/*
 * Shows a fixed catalogue of the app's features as a settings-style page. ModulesScreen forwards
 * its two callbacks to ModulesContent, which fills one SettingsScaffold with two SettingsGroup
 * sections. The first section holds display-only ModuleInfoRow entries separated by dividers. The
 * second holds one SettingsNavRow. The only actions the page wires up are onBack and
 * onOpenShareConnect.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ConnectWithoutContact
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Label
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun ModulesScreen(
    onBack: () -> Unit,
    onOpenShareConnect: () -> Unit = {}
) {
    // Both callbacks pass straight through. onOpenShareConnect defaults to an empty lambda, so a
    // caller that omits it gets a share row that does nothing when tapped.
    ModulesContent(onBack, onOpenShareConnect)
}

@Composable
internal fun ModulesContent(
    onBack: () -> Unit,
    onOpenShareConnect: () -> Unit = {}
) {
    // The title and onBack go to the scaffold, and the trailing lambda supplies every group
    // rendered under it.
    SettingsScaffold("功能介绍与管理", onBack) {
        SettingsGroup("基础功能") {
            // ModuleInfoRow takes no click handler, so every entry in this group is informational
            // only. The two entries using Icons.Rounded.MenuBook share the same icon.
            ModuleInfoRow(
                icon = Icons.Rounded.School,
                title = "成绩查询",
                subtitle = "学年 / 学期多维筛选\n成绩详情：基础分 / 所得/满分 / 比值\n高亮不及格成绩"
            )
            // A divider sits between each pair of consecutive rows, and none follows the last row
            // of the group.
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.MenuBook,
                title = "教务信息",
                subtitle = "学生信息（实验性）\n当前学年学期\n学年校历（含调休日）\n学业成绩（多维筛选）\n本学期课表\n考试安排\n重修申请（含审核状态）"
            )
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.Edit,
                title = "课表编辑",
                subtitle = "创建自定义课表\n克隆云课表\n手动增删改课程\n自定义上下课时间\n课程颜色编辑（10 色盲友好色板）\nJSON 导入导出\n双周标记 / 半学期识别\n学期切换前预检布局"
            )
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.Widgets,
                title = "桌面组件",
                subtitle = "课表组件（自动适配布局模式）\n首周成绩组件（自定义学期）\n首周考试安排组件"
            )
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.Label,
                title = "APP 分身",
                subtitle = "独立登录信息（与主 APP 隔离）\n独立个性化设置（布局 / UI / 引导页隔离）"
            )
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.MenuBook,
                title = "图书借阅与预约",
                subtitle = "切换至资源服务身份\n图书借阅\n图书预约"
            )
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.Description,
                title = "个人档案",
                subtitle = "(实验性功能)\n个人信息\n奖学金信息"
            )
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.CalendarMonth,
                title = "校历查询",
                subtitle = "校历入口"
            )
            UnitDivider()
            ModuleInfoRow(
                icon = Icons.Rounded.Info,
                title = "个人信息",
                subtitle = "尚无功能"
            )
        }
        // This group holds the page's only tappable entry besides back, and it hands its tap
        // directly to onOpenShareConnect.
        SettingsGroup("更多功能") {
            SettingsNavRow(
                icon = Icons.Rounded.ConnectWithoutContact,
                title = "共享与连接",
                subtitle = "分享家庭档案 · 接收家人分享 · 碰一碰",
                onClick = onOpenShareConnect
            )
        }
        // A fixed 16dp gap follows the last group inside the scaffold content.
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun ModuleInfoRow(
    icon: ImageVector,
    title: String,
    subtitle: String
) {
    // The row fills the available width, with 4dp of vertical padding. The icon is centred
    // vertically against the text block, so it stays level with the middle of a long multi-line
    // subtitle.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is null, so accessibility services treat the icon as decorative
        // and rely on the title text.
        Icon(
            icon,
            null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(12.dp))

        // With weight(1f), the text column takes whatever width remains after the 22dp icon and
        // the 12dp spacer. Long lines therefore wrap inside the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // Subtitle strings use "\n" separators, so each listed item renders on its own line in
            // the smaller onSurfaceVariant style.
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
