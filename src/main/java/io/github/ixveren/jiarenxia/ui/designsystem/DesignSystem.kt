package io.github.ixveren.jiarenxia.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxColors

/** The app's card; clickable when [onClick] is given. */
@Composable
fun JrxCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val inner: @Composable ColumnScope.() -> Unit = { Column(Modifier.padding(16.dp), content = content) }
    if (onClick != null) Card(onClick = onClick, modifier = modifier, content = inner)
    else Card(modifier = modifier, content = inner)
}

/** The tinted header band at the top of a page. */
@Composable
fun PageHeader(
    padding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 24.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(LocalJrxColors.current.pageHeaderBackground).padding(padding)) {
        ProvideTextStyle(MaterialTheme.typography.headlineSmall) { content() }
    }
}

/** Shape of the app's main action buttons. */
@Composable
fun jrxActionShape(): Shape = RoundedCornerShape(12.dp)

/** A dialog's title line. */
@Composable
fun DialogTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
}
