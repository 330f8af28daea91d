/*
 * Holds the fixed, stateless composable lambdas used by the add-family screen. Each is created
 * once as a field of a singleton object, so callers pass the same lambda instance on every
 * recomposition rather than allocating a new one each time. Each lambda's receiver type decides
 * which slot it fits: RowScope for button content, LazyItemScope for lazy-list items, and
 * ColumnScope for column-based containers. No state is shared, and no call order is required.
 */
@file:Suppress("PrivatePropertyName", "FunctionName")

package io.github.ixveren.jiarenxia.ui.addfamily

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fields are initialised once, when the object is first accessed, and then reused for the life of
 * the process.
 */
internal object AddFamilyScreenSingletons {
  @JvmField
  val backIcon: @Composable () -> Unit = 
      @Composable() {
        Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
      }

  /**
   * The RowScope receiver matches the content slot of Material buttons, so this can be passed
   * directly as a button's content.
   */
  @JvmField
  val doneButtonText: @Composable RowScope.() ->
      Unit = {
    Text(text = "完成")
  }

  @JvmField
  val goAddButtonText: @Composable RowScope.() ->
      Unit = {
    Text(text = "去添加")
  }

  @JvmField
  val titleText: @Composable () -> Unit = 
      @Composable() {
        Text(text = "添加家人")
      }

  @JvmField
  val onboardingHeader: @Composable () -> Unit = 
      @Composable() {
        // Both lines are centred in a full-width column. The subtitle uses onSurfaceVariant so it
        // reads as secondary to the headline.
        Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "添加核心家人", style = MaterialTheme.typography.headlineSmall)
            Text(
              text = "可以跳过，以后随时添加",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium)
          }
      }

  /**
   * The LazyItemScope receiver lets this be passed as an item's content in a lazy list. The 8dp
   * top padding separates the heading from the items above it.
   */
  @JvmField
  val moreRelativesHeader: @Composable LazyItemScope.() ->
      Unit = @Composable() {
    Text(
      modifier = Modifier.padding(top = 8.dp),
      text = "更多亲戚",
      style = MaterialTheme.typography.titleMedium)
  }

  @JvmField
  val graphEntryContent: @Composable ColumnScope.() ->
      Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
        Arrangement.Start) {
          // A null content description marks the icon as decorative, since the text beside it
          // carries the meaning.
          Icon(
            modifier = Modifier.size(22.dp),
            imageVector = Icons.Rounded.AccountTree,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary)
          Spacer(modifier = Modifier.width(12.dp))
          // weight(1f) gives this text column all the row width left after the 22dp icon, the 12dp
          // spacer and the arrow. This pushes the arrow to the row's end edge.
          Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
              modifier = Modifier.weight(1f)) {
                Text(text = "查看家庭关系图", style = MaterialTheme.typography.titleSmall)
                Text(
                  text = "看看刚加的家人在什么位置",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodySmall)
              }
          Icon(imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription =
              null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
  }
}
