/*
 * Shows the branded splash for a fixed 1200 ms, then reports two startup flags to the caller.
 * LaunchScreen gets LaunchViewModel, waits in a one-shot effect, and only then reads hasSelf and
 * introSeen, so the caller picks the next destination from those values. LaunchContent is the
 * stateless visual part: once first composed, it fades and scales the logo, name and slogan in
 * over 400 ms.
 */
package io.github.ixveren.jiarenxia.ui.launch

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import io.github.ixveren.jiarenxia.ui.theme.LocalJrxColors
import kotlinx.coroutines.delay
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import io.github.ixveren.jiarenxia.R

/**
 * Centers the 96 dp brand drawable, with the app name as its content description.
 */
private val launchBrandBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.ic_brand_figure),
            contentDescription = "家人侠",
            modifier = Modifier.size(96.dp),
        )
    }
}

/**
 * The wait is independent of the 400 ms intro animation, so the content is fully shown for roughly
 * the last 800 ms.
 */
private const val LAUNCH_DURATION_MS = 1_200L

@Composable
fun LaunchScreen(onFinished: (hasSelf: Boolean, introSeen: Boolean) -> Unit) {
	val viewModel: LaunchViewModel = hiltViewModel()
	// Keyed on Unit, so the delay runs once per entry into composition. Leaving composition before
	// it ends cancels the coroutine, and onFinished is then never called.
	LaunchedEffect(Unit) {
		delay(LAUNCH_DURATION_MS)
		// Both flags are read after the delay, at the moment of handing off, not at first
		// composition.
		onFinished(viewModel.hasSelf(), viewModel.introSeen())
	}
	LaunchContent()
}

@Composable
fun LaunchContent() {
	// started begins false and flips to true in the first effect. The first frame therefore draws
	// at alpha 0 and scale 0.96, and both values then animate to 1.
	var started by remember { mutableStateOf(false) }
	LaunchedEffect(Unit) { started = true }
	val alpha by animateFloatAsState(
		if (started) 1f else 0f,
		animationSpec = tween(400, easing = FastOutSlowInEasing),
		label = "alpha",
	)
	val scale by animateFloatAsState(
		if (started) 1f else 0.96f,
		animationSpec = tween(400, easing = FastOutSlowInEasing),
		label = "scale",
	)
	val jrx = LocalJrxColors.current
	Box(Modifier
		.fillMaxSize()
		.background(jrx.pageHeaderBackground), contentAlignment = Alignment.Center) {
		Column(
			Modifier
				.alpha(alpha)
				.scale(scale),
			verticalArrangement = Arrangement.Center,
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			// A 120 dp circle with an 8 dp shadow. The 96 dp brand image inside leaves a 12 dp
			// ring on each side.
			Surface(Modifier
				.size(120.dp)
				.shadow(8.dp, CircleShape), shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerLowest) { launchBrandBox() }
			Spacer(Modifier.height(24.dp))
			Text("家人侠", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.displaySmall)
			Spacer(Modifier.height(12.dp))
			Text("献给每一位有孝心的人", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
		}
	}
}
