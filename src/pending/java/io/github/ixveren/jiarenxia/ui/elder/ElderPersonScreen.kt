package io.github.ixveren.jiarenxia.ui.elder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and it has its own description since no
 * text accompanies it.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
}

private val callButtonText: @Composable RowScope.() -> Unit = {
    Text("打电话")
}

/**
 * The LazyItemScope receiver lets this be passed as lazy list item content.
 */
private val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(32.dp))
}
