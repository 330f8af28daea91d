/*
 * Hosts the app's navigation graph, starting at Launch, which replaces the back stack with
 * Welcome, the onboarding add-family page or Home. Each screen's callbacks become navigations
 * here. Pending requests from AppNavViewModel are watched together with the current route and
 * handled only after Launch has moved on. A file opened from another app goes through TakeFile
 * into the RestoreController of the page showing it, either Welcome's or DataManage's. From any
 * other page past Launch, the host first navigates to DataManage.
 */
package io.github.ixveren.jiarenxia.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import io.github.ixveren.jiarenxia.core.model.RelationRole
import io.github.ixveren.jiarenxia.domain.RelativePlan
import io.github.ixveren.jiarenxia.domain.ceremony.WeddingWords
import io.github.ixveren.jiarenxia.ui.addfamily.AddFamilyScreen
import io.github.ixveren.jiarenxia.ui.addfamily.AddFamilyViewModel
import io.github.ixveren.jiarenxia.ui.graph.GraphScreen
import io.github.ixveren.jiarenxia.ui.home.HomeScreen
import io.github.ixveren.jiarenxia.ui.launch.LaunchScreen
import io.github.ixveren.jiarenxia.ui.person.AddRelationScreen
import io.github.ixveren.jiarenxia.ui.person.NewRelativeScreen
import io.github.ixveren.jiarenxia.ui.mine.AboutScreen
import io.github.ixveren.jiarenxia.ui.mine.AppearanceScreen
import io.github.ixveren.jiarenxia.ui.mine.DataManageScreen
import io.github.ixveren.jiarenxia.ui.mine.HeartPreviewDialog
import io.github.ixveren.jiarenxia.ui.mine.MineViewModel
import io.github.ixveren.jiarenxia.ui.mine.MineScreen
import io.github.ixveren.jiarenxia.ui.mine.ModulesScreen
import io.github.ixveren.jiarenxia.ui.mine.PrivacyScreen
import io.github.ixveren.jiarenxia.ui.mine.ShareConnectScreen
import io.github.ixveren.jiarenxia.ui.person.PersonScreen
import io.github.ixveren.jiarenxia.ui.pregnancy.ChecklistScreen
import io.github.ixveren.jiarenxia.ui.med.MedDoctorScreen
import io.github.ixveren.jiarenxia.ui.person.SelfEditScreen
import io.github.ixveren.jiarenxia.ui.share.ShareImportScreen
import io.github.ixveren.jiarenxia.ui.share.ShareScopeScreen
import io.github.ixveren.jiarenxia.ui.tap.TapScreen
import io.github.ixveren.jiarenxia.ui.reminder.HomeVisitScreen
import io.github.ixveren.jiarenxia.ui.reminder.ReminderScreen
import io.github.ixveren.jiarenxia.ui.reminder.ReminderSettingsScreen
import io.github.ixveren.jiarenxia.ui.reminder.TombSettingsScreen
import io.github.ixveren.jiarenxia.ui.restore.RestoreController
import io.github.ixveren.jiarenxia.ui.welcome.WelcomeScreen
import io.github.ixveren.jiarenxia.ui.welcome.WelcomeViewModel
import kotlinx.coroutines.flow.StateFlow

/** The main pages; [appNav]'s requests (from a widget, a notification) open their page. */
@Composable
fun AppNavHost(nav: NavHostController = rememberNavController(), appNav: AppNavViewModel = hiltViewModel()) {
    // popUpTo(0) with inclusive pops every entry, so the new route is alone on the stack and back
    // cannot return to Launch or onboarding pages.
    fun NavHostController.replaceAll(route: String) = navigate(route) { popUpTo(0) { inclusive = true } }
    // Null until the NavHost has its first entry; PendingRequest and the file effect wait on it.
    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    // A person id from a widget or notification opens the person page only if that person still
    // exists; the request is consumed either way.
    PendingRequest(appNav.pendingPersonId, route, appNav::consumePerson) { if (appNav.personExists(it)) nav.navigate(Routes.person(it)) }
    // Only the reminder tab value opens a page; any other tab value is consumed without
    // navigating.
    PendingRequest(appNav.pendingTab, route, appNav::consumeTab) { if (it == AppNavViewModel.TAB_REMINDER) nav.navigate(Routes.REMINDER) }
    // A task's tap (a widget row, a notification) opens the reminder tab, where the task is listed.
    PendingRequest(appNav.pendingTaskId, route, appNav::consumeTask) { nav.navigate(Routes.REMINDER) { launchSingleTop = true } }
    // A file opened from another app goes into the restore flow: Welcome's, or with a family the data page's.
    val file by appNav.pendingFile.collectAsStateWithLifecycle()
    // Keyed on the route too, so a file that arrives during Launch is acted on once the start page
    // has chosen a destination.
    LaunchedEffect(file, route) {
        // On Welcome and DataManage, TakeFile takes the file directly; from any other page (for
        // example Home), DataManage is opened and its TakeFile consumes the file.
        if (file != null && route != null && route !in listOf(Routes.LAUNCH, Routes.WELCOME, Routes.DATA_MANAGE)) nav.navigate(Routes.DATA_MANAGE)
    }
    NavHost(nav, startDestination = Routes.LAUNCH) {
        composable(Routes.LAUNCH) {
            // Example: a self exists but the intro is unseen, so the onboarding add-family page
            // replaces Launch.
            LaunchScreen { hasSelf, introSeen ->
                nav.replaceAll(if (!hasSelf) Routes.WELCOME else if (!introSeen) Routes.addFamily(true) else Routes.HOME)
            }
        }
        composable(Routes.WELCOME) {
            val welcome: WelcomeViewModel = hiltViewModel()
            // Called within this destination so the file goes to Welcome's own restore controller.
            TakeFile(appNav, welcome.restore)
            WelcomeScreen(
                onNewFamily = { nav.navigate(Routes.NEW_SELF) },
                onShareImport = { nav.navigate(Routes.SHARE_IMPORT) },
                onRestored = { withSelf -> nav.replaceAll(if (withSelf) Routes.HOME else Routes.NEW_SELF) },
                viewModel = welcome,
            )
        }
        // After the self is saved, the onboarding add-family page replaces the stack, so back does
        // not return to self editing.
        composable(Routes.NEW_SELF) { SelfEditScreen(onSaved = { nav.replaceAll(Routes.addFamily(true)) }) }
        composable(Routes.HOME) { HomeScreen(
            onAddFamily = { nav.navigate(Routes.addFamily(false)) }, onMine = { nav.navigate(Routes.MINE) },
            onReminders = { nav.navigate(Routes.REMINDER) },
            onOpenPerson = { nav.navigate(Routes.person(it)) },
        ) }
        // onboarding defaults to false when the route leaves it out; only the Launch and NEW_SELF
        // paths pass true.
        composable(
            Routes.ADD_FAMILY,
            listOf(navArgument("onboarding") { type = NavType.BoolType; defaultValue = false }),
        ) { entry ->
            val viewModel: AddFamilyViewModel = hiltViewModel()
            AddFamilyScreen(
                onboarding = entry.arguments!!.getBoolean("onboarding"),
                onEntry = { e -> nav.navigate(Routes.newRelative(e.label, e.roles, e.anchorId)) },
                onHint = { e -> nav.navigate(Routes.newRelative(RelativePlan.roleLabel(e.hintRoles.first(), null), e.hintRoles, null)) },
                onDone = { viewModel.finishIntro { nav.replaceAll(Routes.HOME) } },
                onBack = { nav.popBackStack() },
                onOpenGraph = { nav.navigate(Routes.GRAPH) },
                viewModel = viewModel,
            )
        }
        composable(Routes.GRAPH) { GraphScreen(onBack = { nav.popBackStack() }, onOpenPerson = { nav.navigate(Routes.person(it)) }) }
        composable(
            Routes.NEW_RELATIVE,
            listOf("title", "roles", "anchor").map { name ->
                navArgument(name) { type = NavType.StringType; nullable = true; defaultValue = null }
            },
        ) { entry ->
            val args = entry.arguments!!
            // roles holds comma-separated RelationRole names; a missing argument gives an empty
            // list and blank pieces are skipped, but each name must match an enum constant
            // exactly.
            val roles = args.getString("roles").orEmpty().split(',').filter { it.isNotBlank() }.map(RelationRole::valueOf)
            // onSaved pops this page before navigating, so AddRelation replaces NewRelative on the
            // stack rather than sitting above it.
            NewRelativeScreen(
                title = args.getString("title").orEmpty(),
                anchorId = args.getString("anchor"),
                roles = roles,
                onSaved = { id ->
                    nav.popBackStack()
                    // A person without a role is linked to the family next.
                    if (roles.isEmpty()) nav.navigate(Routes.addRelation(id))
                },
            )
        }
        composable(Routes.ADD_RELATION) { AddRelationScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.MINE) {
            MineScreen(
                onBack = { nav.popBackStack() },
                onAppearance = { nav.navigate(Routes.APPEARANCE) },
                onModules = { nav.navigate(Routes.MODULES) },
                onAbout = { nav.navigate(Routes.ABOUT) },
                onDataManage = { nav.navigate(Routes.DATA_MANAGE) },
                onShareConnect = { nav.navigate(Routes.SHARE_CONNECT) },
            )
        }
        composable(Routes.DATA_MANAGE) {
            val mine: MineViewModel = hiltViewModel()
            // DataManage holds its own restore controller, which the file from another app is
            // handed to here.
            TakeFile(appNav, mine.restore)
            // 调试行「预览半颗心（左/右）」：左半颗是妻子那部手机（showWife 为右半颗）。
            var heartLeft by remember { mutableStateOf<Boolean?>(null) }
            DataManageScreen(
                onBack = { nav.popBackStack() },
                onDataCleared = { nav.replaceAll(Routes.WELCOME) },
                onNeedsSelf = { nav.replaceAll(Routes.NEW_SELF) },
                onShareImport = { nav.navigate(Routes.SHARE_IMPORT) },
                onHeartPreview = { heartLeft = it },
                viewModel = mine,
            )
            // The preview dialog shows while heartLeft is non-null, and closing it sets heartLeft
            // back to null. Example: left = true passes showWife = false.
            heartLeft?.let { left ->
                val words = WeddingWords.split(mine.ui.collectAsStateWithLifecycle().value.weddingWords)
                HeartPreviewDialog(words, onClose = { heartLeft = null }, showWife = !left)
            }
        }
        composable(Routes.APPEARANCE) { AppearanceScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.MODULES) { ModulesScreen(onBack = { nav.popBackStack() }, onOpenShareConnect = { nav.navigate(Routes.SHARE_CONNECT) }) }
        composable(Routes.ABOUT) {
            AboutScreen(
                onBack = { nav.popBackStack() },
                onPrivacy = { nav.navigate(Routes.PRIVACY) },
                onIntro = { nav.navigate(Routes.MODULES) },
            )
        }
        composable(Routes.PRIVACY) { PrivacyScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.SHARE_CONNECT) {
            ShareConnectScreen(
                onBack = { nav.popBackStack() },
                onShareScope = { nav.navigate(Routes.SHARE_SCOPE) },
                onShareImport = { nav.navigate(Routes.SHARE_IMPORT) },
                onTap = { kind -> nav.navigate(Routes.tap(kind.toInt())) },
                onNeedsSelf = { nav.replaceAll(Routes.NEW_SELF) },
            )
        }
        composable(Routes.SHARE_SCOPE) { ShareScopeScreen(onBack = { nav.popBackStack() }) }
        // popBackStack returns false when Welcome is not on the stack; in that case Cancel
        // replaces the whole stack with Home.
        composable(Routes.SHARE_IMPORT) {
            ShareImportScreen(
                onDone = { nav.replaceAll(Routes.HOME) },
                onNeedsSelf = { nav.replaceAll(Routes.NEW_SELF) },
                // With no 我 the import came from Welcome, which 取消 goes back to.
                onCancel = { if (!nav.popBackStack(Routes.WELCOME, inclusive = false)) nav.replaceAll(Routes.HOME) },
            )
        }
        // kind is declared as an Int argument of the route; TapScreen takes only its back callback
        // here.
        composable(Routes.TAP, listOf(navArgument("kind") { type = NavType.IntType })) {
            TapScreen(onBack = { nav.popBackStack() })
        }
        composable(Routes.PERSON) {
            PersonScreen(
                onOpenDoctor = { nav.navigate(Routes.medDoctor(it)) },
                onOpenChecklist = { nav.navigate(Routes.checklist(it)) },
                onAddRelation = { nav.navigate(Routes.addRelation(it)) },
            )
        }
        composable(Routes.MED_DOCTOR) { MedDoctorScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.CHECKLIST) { ChecklistScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.REMINDER) {
            ReminderScreen(onBack = { nav.popBackStack() }, onOpenSettings = { nav.navigate(Routes.REMINDER_SETTINGS) })
        }
        composable(Routes.REMINDER_SETTINGS) {
            ReminderSettingsScreen(
                onBack = { nav.popBackStack() },
                onOpenTombSettings = { nav.navigate(Routes.TOMB_SETTINGS) },
                onOpenHomeSettings = { nav.navigate(Routes.HOME_VISITS) },
            )
        }
        composable(Routes.TOMB_SETTINGS) { TombSettingsScreen(onBack = { nav.popBackStack() }) }
        composable(Routes.HOME_VISITS) { HomeVisitScreen(onBack = { nav.popBackStack() }) }
    }
}

/** Hands the file opened from another app to [restore], as if picked with 选择文件. */
@Composable
private fun TakeFile(appNav: AppNavViewModel, restore: RestoreController) {
    // Collected separately in each page that calls it, so whichever of Welcome or DataManage is
    // showing receives the file.
    val file by appNav.pendingFile.collectAsStateWithLifecycle()
    // The file is consumed before it is handed over, so the host's effect and later recompositions
    // do not act on the same Uri again.
    LaunchedEffect(file) { file?.let { appNav.consumeFile(); restore.onSource(it) } }
}

/**
 * Takes [request] once the start page has placed the app: [open] runs unless there is no family yet,
 * and the request is consumed either way.
 */
@Composable
private fun <T : Any> PendingRequest(request: StateFlow<T?>, route: String?, consume: () -> Unit, open: suspend (T) -> Unit) {
    val value by request.collectAsStateWithLifecycle()
    // Keyed on the route as well, so a request that waits on Launch runs again once the route
    // changes.
    LaunchedEffect(value, route) {
        val v = value ?: return@LaunchedEffect
        // Before the first entry, or on Launch, the request is left pending rather than consumed.
        if (route == null || route == Routes.LAUNCH) return@LaunchedEffect
        // Without a family yet (Welcome or NEW_SELF), the request is dropped without opening.
        // Example: a notification tapped on Welcome is consumed and nothing is opened.
        if (route != Routes.WELCOME && route != Routes.NEW_SELF) open(v)
        // Runs after open, which may suspend (personExists), so the request stays pending until
        // open returns.
        consume()
    }
}
