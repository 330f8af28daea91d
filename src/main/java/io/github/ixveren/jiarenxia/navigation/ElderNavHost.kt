/*
 * Builds the elder-side navigation graph and turns five pending-request StateFlows into one-shot
 * actions. Each flow is collected as state and watched by a LaunchedEffect that calls its consume
 * callback, so a request is handled once and then cleared by the caller. Person requests navigate
 * only after the back stack shows an elder route. Task and tab requests are dropped. Share
 * requests raise a local dialog flag that is drawn after the NavHost.
 */
package io.github.ixveren.jiarenxia.navigation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.github.ixveren.jiarenxia.ui.elder.ElderHomeScreen
import io.github.ixveren.jiarenxia.ui.elder.ElderPersonScreen

/**
 * 长辈端的导航图。
 *
 * 接收待处理导航（pendingPersonId）。仅当落在长辈端路由时导航到对应成员页；
 * 不存在的成员 id 静默消费。处理后回调消费，避免重复导航。
 */
@Composable
fun ElderNavHost(
    appNavViewModel: AppNavViewModel,
    pendingPersonId: kotlinx.coroutines.flow.StateFlow<String?>,
    onPendingConsumed: () -> Unit,
    pendingTaskId: kotlinx.coroutines.flow.StateFlow<String?> = kotlinx.coroutines.flow.MutableStateFlow(null),
    onTaskPendingConsumed: () -> Unit = {},
    pendingTab: kotlinx.coroutines.flow.StateFlow<String?> = kotlinx.coroutines.flow.MutableStateFlow(null),
    onTabPendingConsumed: () -> Unit = {},
    pendingShareUri: kotlinx.coroutines.flow.StateFlow<android.net.Uri?> =
        kotlinx.coroutines.flow.MutableStateFlow(null),
    onSharePendingConsumed: () -> Unit = {},
    pendingShareText: kotlinx.coroutines.flow.StateFlow<String?> = kotlinx.coroutines.flow.MutableStateFlow(null),
    onShareTextPendingConsumed: () -> Unit = {},
) {
    val navController = rememberNavController()
    // Observed as state so the effect keyed on currentRoute reruns when the first destination
    // appears or the route changes.
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    val pending by pendingPersonId.collectAsStateWithLifecycle()
    val pendingTask by pendingTaskId.collectAsStateWithLifecycle()
    val pendingTabReq by pendingTab.collectAsStateWithLifecycle()
    val pendingShare by pendingShareUri.collectAsStateWithLifecycle()
    val pendingText by pendingShareText.collectAsStateWithLifecycle()
    var shareNotice by remember { androidx.compose.runtime.mutableStateOf(false) }

    // Keyed on both values so that a person id arriving before the graph has a destination is
    // kept, not consumed. It is retried once currentRoute becomes non-null.
    androidx.compose.runtime.LaunchedEffect(pending, currentRoute) {
        val id = pending ?: return@LaunchedEffect
        val route = currentRoute ?: return@LaunchedEffect
        // 仅在长辈端路由生效
        if (!route.startsWith("elder/")) return@LaunchedEffect
        if (appNavViewModel.personExists(id)) {
            // launchSingleTop stops a repeated request for a destination already on top from
            // stacking a second copy.
            navController.navigate(Routes.elderPerson(id)) { launchSingleTop = true }
        }
        // 无论有效无效都消费，避免反复尝试；非成员 id 静默忽略
        onPendingConsumed()
    }

    // 待办请求在长辈端不做导航，仅消费
    androidx.compose.runtime.LaunchedEffect(pendingTask) {
        if (pendingTask != null) onTaskPendingConsumed()
    }

    // Tab 切换请求在长辈端不做处理，仅消费
    androidx.compose.runtime.LaunchedEffect(pendingTabReq) {
        if (pendingTabReq != null) onTabPendingConsumed()
    }

    // 收到分享内容：消费后提示"已记住"
    androidx.compose.runtime.LaunchedEffect(pendingShare, pendingText) {
        if (pendingShare != null || pendingText != null) {
            // Both callbacks run even when only one flow is non-null. For example, a URI with null
            // text still clears the text flow, and the dialog opens once.
            onSharePendingConsumed()
            onShareTextPendingConsumed()
            shareNotice = true
        }
    }

    // The start route begins with "elder/", so a pending person request can act as soon as the
    // home destination is on the back stack.
    NavHost(navController = navController, startDestination = "elder/home") {
        composable("elder/home") {
            ElderHomeScreen(
                onOpenPerson = { personId ->
                    navController.navigate(Routes.elderPerson(personId))
                },
            )
        }
        // personId is declared as a string argument of this back stack entry. The lambda does not
        // pass it on directly.
        composable(
            route = "elder/person/{personId}",
            arguments = listOf(navArgument("personId") { type = NavType.StringType }),
        ) {
            ElderPersonScreen(onBack = { navController.popBackStack() })
        }
    }

    // Drawn after the NavHost so it shows over it. Both dismissing and the button reset the flag,
    // which hides the dialog until another share arrives.
    if (shareNotice) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { shareNotice = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { shareNotice = false }) { Text("知道了") }
            },
            title = { Text("已记住") },
            text = { Text("暂时还不会自动识别哪位成员，请回首页选择后记录") },
        )
    }
}
