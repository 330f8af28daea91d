package io.github.ixveren.jiarenxia.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import io.github.ixveren.jiarenxia.ui.home.HomeScreen
import io.github.ixveren.jiarenxia.ui.launch.LaunchScreen
import io.github.ixveren.jiarenxia.ui.person.SelfEditScreen
import io.github.ixveren.jiarenxia.ui.share.ShareImportScreen
import io.github.ixveren.jiarenxia.ui.welcome.WelcomeScreen

/** The main pages. */
@Composable
fun AppNavHost(nav: NavHostController = rememberNavController()) {
    fun NavHostController.replaceAll(route: String) = navigate(route) { popUpTo(0) { inclusive = true } }
    NavHost(nav, startDestination = Routes.LAUNCH) {
        composable(Routes.LAUNCH) {
            LaunchScreen { hasSelf, _ -> nav.replaceAll(if (hasSelf) Routes.HOME else Routes.WELCOME) }
        }
        composable(Routes.WELCOME) {
            WelcomeScreen(
                onNewFamily = { nav.navigate(Routes.NEW_SELF) },
                onShareImport = { nav.navigate(Routes.SHARE_IMPORT) },
                onRestored = { withSelf -> nav.replaceAll(if (withSelf) Routes.HOME else Routes.NEW_SELF) },
            )
        }
        composable(Routes.NEW_SELF) { SelfEditScreen(onSaved = { nav.replaceAll(Routes.HOME) }) }
        composable(Routes.HOME) { HomeScreen() }
        composable(Routes.SHARE_IMPORT) {
            ShareImportScreen(onDone = { nav.replaceAll(Routes.HOME) }, onNeedsSelf = { nav.replaceAll(Routes.NEW_SELF) })
        }
    }
}
