/*
 * Holds the shared building blocks of the app's screens: cards, header bands, section titles, the
 * action-button shape, avatars, chips, role icons and icon aliases. Each is a small composable or
 * plain function that takes its colours and text styles from MaterialTheme, except the header
 * band, which uses LocalJrxColors. Screens built from these change look together when they change.
 */
package io.github.ixveren.jiarenxia.ui.designsystem

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Man
import androidx.compose.material.icons.rounded.Woman
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxColors
import java.io.File

/** The app's card; clickable when [onClick] is given. */
@Composable
fun JrxCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Both branches wrap the content in the same 16dp-padded column; only the Card overload
    // differs, so clickable and plain cards look the same.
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
    // The background is drawn before the padding, so the tint fills the whole band, padding
    // included.
    Column(Modifier.fillMaxWidth().background(LocalJrxColors.current.pageHeaderBackground).padding(padding)) {
        // Text inside the header defaults to headlineSmall unless the content sets its own style.
        ProvideTextStyle(MaterialTheme.typography.headlineSmall) { content() }
    }
}

/** A section's heading within a page. */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.padding(top = 20.dp, bottom = 8.dp),
    )
}

/** Shape of the app's main action buttons. */
@Composable
fun jrxActionShape(): Shape = RoundedCornerShape(12.dp)

/** A dialog's title line. */
@Composable
fun DialogTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
}

/** A round avatar: the picture under filesDir when there is one, else the name's first character. */
@Composable
fun PersonAvatar(avatarPath: String?, name: String, size: Dp) {
    val context = LocalContext.current
    // Decoding is keyed on avatarPath, so it reruns only when the path changes. The path is
    // relative to filesDir. A missing or undecodable file makes decodeFile return null, and the
    // initial is shown instead.
    val image = remember(avatarPath) {
        avatarPath?.let { BitmapFactory.decodeFile(File(context.filesDir, it).path)?.asImageBitmap() }
    }
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer, modifier = Modifier.size(size)) {
        // Crop fills the circle without distortion. For the fallback, take(1) yields the first
        // character, and an empty name leaves the circle blank.
        if (image != null) Image(image, contentDescription = name, contentScale = ContentScale.Crop)
        else Box(contentAlignment = Alignment.Center) { Text(name.take(1), color = MaterialTheme.colorScheme.onPrimaryContainer) }
    }
}

/**
 * With a single tone, TitleChip's when has one branch and every chip uses secondaryContainer.
 */
enum class ChipTone { OTHER }

/** A small tinted label such as a kinship title. */
@Composable
fun TitleChip(text: String, tone: ChipTone) {
    val color = when (tone) { ChipTone.OTHER -> MaterialTheme.colorScheme.secondaryContainer }
    // RoundedCornerShape(50) rounds by 50 percent of the height, which gives a pill shape.
    Surface(shape = RoundedCornerShape(50), color = color) {
        Text(text, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
    }
}

/** The icon of a relation role. */
fun roleIcon(role: RelationRole): ImageVector = when (role) {
    // Paired roles share an icon: husband and wife get the heart, son and daughter the child icon.
    // Any role not named here falls to the group icon.
    RelationRole.FATHER -> Icons.Rounded.Man
    RelationRole.MOTHER -> Icons.Rounded.Woman
    RelationRole.HUSBAND, RelationRole.WIFE -> Icons.Rounded.Favorite
    RelationRole.SON, RelationRole.DAUGHTER -> Icons.Rounded.ChildCare
    else -> Icons.Rounded.Groups
}

/** The app's own icon names. */
object JrxIcons {
    /**
     * A getter, so every read returns Icons.Rounded.Forum directly rather than a stored copy.
     */
    val Forum: ImageVector get() = Icons.Rounded.Forum
}
