package io.github.ixveren.jiarenxia.ui.launch

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import io.github.ixveren.jiarenxia.R

private val launchBrandBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The image carries the brand name as its description because the box shows no text for
        // screen readers.
        Image(
            painter = painterResource(R.drawable.ic_brand_figure),
            contentDescription = "家人侠",
            modifier = Modifier.size(96.dp),
        )
    }
}
