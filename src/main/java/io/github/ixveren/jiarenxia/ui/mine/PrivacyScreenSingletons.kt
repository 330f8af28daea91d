/*
 * Builds a static privacy-information screen from composable lambdas held as properties of one
 * object. privacyScreenContent takes the Scaffold's PaddingValues and lays out a scrolling column
 * with two JrxCard cards. The first card shows a circular Surface that wraps shieldContent next to
 * a heading. The second card lists six PrivacyPoint lines. The lambdas read no state, and they
 * refer to each other only inside their bodies, which run during composition.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.NoAccounts
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SyncLock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.ui.designsystem.JrxCard

/**
 * Each composable lambda is created once and held here, so every recomposition passes the same
 * instance to the top bar, Scaffold, Surface and JrxCard.
 */
internal object PrivacyScreenSingletons {
    val privacyTitle: @Composable () -> Unit = { Text("隐私说明") }
    /**
     * The content description lets screen readers announce the icon as a back button.
     */
    val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
    val shieldContent: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The content description is null because the shield is decorative beside the heading
            // text.
            Icon(
                Icons.Rounded.Shield,
                null,
                Modifier.size(26.dp),
                MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
    val familyCardRow: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The Box inside shieldContent centres the 26dp icon in this 48dp circle, which leaves
            // 11dp on each side: (48 - 26) / 2.
            Surface(Modifier.size(48.dp), CircleShape, MaterialTheme.colorScheme.primaryContainer, content = shieldContent)
            Spacer(Modifier.width(14.dp))
            Text("你的家庭数据只属于你", style = MaterialTheme.typography.titleMedium)
        }
    }
    /**
     * spacedBy adds 16dp only between children, so the six points get five gaps, 80dp in total.
     */
    val privacyPointsColumn: @Composable ColumnScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            PrivacyPoint(Icons.Rounded.PhoneAndroid, "家人侠的数据只保存在这台手机上。")
            PrivacyPoint(Icons.Rounded.NoAccounts, "不需要注册和登录。")
            PrivacyPoint(Icons.Rounded.CloudOff, "家庭资料只保存在本机，永不上传。App 默认不联网；若你在「帮助与关于」开启联网检查更新，仅用于查询新版本和下载安装包，可随时关闭。")
            PrivacyPoint(Icons.Rounded.SyncLock, "系统云备份不包含家人侠的数据；Android 12 及以上换机时，可以通过手机自带的设备间迁移带走数据。")
            PrivacyPoint(Icons.Rounded.Backup, "加密备份文件由你自己保存，应用不会上传。")
            PrivacyPoint(Icons.Rounded.Delete, "卸载应用会删除全部数据。")
        }
    }
    /**
     * The Scaffold padding is applied before verticalScroll, which keeps the bars from covering
     * the scroll area. The 16dp padding comes after verticalScroll, so it sits inside the scrolled
     * content and moves with it.
     */
    val privacyScreenContent: @Composable (PaddingValues) -> Unit = { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // familyCardRow matches the card's ColumnScope content slot, so it is passed without a
            // wrapper.
            JrxCard(Modifier.fillMaxWidth(), content = familyCardRow)
            Spacer(Modifier.height(12.dp))
            JrxCard(Modifier.fillMaxWidth(), content = privacyPointsColumn)
        }
    }
}
