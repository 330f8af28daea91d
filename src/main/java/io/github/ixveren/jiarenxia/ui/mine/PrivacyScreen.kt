/*
 * Builds the 隐私说明 page as a Scaffold whose title, back-button content and body are all taken from
 * PrivacyScreenSingletons. This file only supplies the onBack action. PrivacyPoint lays out one
 * privacy point as an icon next to a sentence.
 */
package io.github.ixveren.jiarenxia.ui.mine

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** 隐私说明: the page made of [PrivacyScreenSingletons]' pieces. */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // Scaffold passes its inner padding to the content lambda, so privacyScreenContent must apply
    // that padding itself to keep the body clear of the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = PrivacyScreenSingletons.privacyTitle,
                navigationIcon = { IconButton(onClick = onBack, content = PrivacyScreenSingletons.backIcon) },
            )
        },
        content = PrivacyScreenSingletons.privacyScreenContent,
    )
}

/** One point of the privacy page: icon and sentence. */
@Composable
fun PrivacyPoint(icon: ImageVector, text: String) {
    // Alignment.Top keeps the icon level with the first line when the sentence wraps onto several
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        // The content description is null because the icon is decorative; the sentence next to it
        // carries the meaning.
        Icon(icon, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
