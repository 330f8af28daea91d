package io.github.ixveren.jiarenxia.ui.elder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has no description because the text beside it already names the action; the RowScope
 * receiver fits a Button content slot.
 */
private val callButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Call, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("打电话")
}
