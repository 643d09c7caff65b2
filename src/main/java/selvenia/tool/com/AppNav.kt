/*
 * Builds the app's navigation graph of four routes, starting on the scan screen. One ScanViewModel
 * is created here and its state collected once, so the scan and settings screens share that view
 * model and every destination reads its language, footer and theme from the same state. Forward
 * moves go through navigateSafely, and back moves pop the back stack.
 */
package selvenia.tool.com

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import selvenia.tool.com.ui.screens.AboutScreen
import selvenia.tool.com.ui.screens.ScanScreen
import selvenia.tool.com.ui.screens.SettingsScreen
import selvenia.tool.com.ui.screens.TutorialScreen
import selvenia.tool.com.viewmodel.ScanViewModel

@Composable
fun AppNav(
    modifier: Modifier = Modifier,
    adsReady: Boolean = false,
    onRequestAdsConsent: () -> Unit = {}
) {
    val navController = rememberNavController()
    // Called outside NavHost, so the view model is not tied to any one destination's back-stack
    // entry and is kept when routes change.
    val vm: ScanViewModel = viewModel()
    // Reading state.value inside each destination lambda makes that screen recompose when the
    // language, footer or theme changes.
    val state = vm.state.collectAsState()

    NavHost(navController = navController, startDestination = "scan", modifier = modifier) {
        composable("scan") {
            ScanScreen(
                vm = vm,
                onShowAbout = { navController.navigateSafely("about") },
                onShowTutorial = { navController.navigateSafely("tutorial") },
                onShowSettings = { navController.navigateSafely("settings") },
                adsReady = adsReady,
                onRequestAdsConsent = onRequestAdsConsent
            )
        }
        composable("about") {
            AboutScreen(language = state.value.appLanguage, footer = state.value.footer) {
                navController.popBackStack()
            }
        }
        composable("settings") {
            SettingsScreen(
                vm = vm,
                isDark = state.value.isDark,
                onToggleTheme = vm::toggleTheme,
                onTutorialClick = { navController.navigateSafely("tutorial") },
                onBack = { navController.popBackStack() }
            )
        }
        composable("tutorial") {
            // The trailing lambda pops back to whichever screen opened the tutorial, either scan
            // or settings.
            TutorialScreen(language = state.value.appLanguage) {
                navController.popBackStack()
            }
        }
    }
}

// Skips navigation when the route is already the current destination.
private fun NavHostController.navigateSafely(route: String) {
    val currentRoute = currentDestination?.route
    // A repeated tap on a link to the current screen returns here, so no duplicate entry is
    // pushed.
    if (currentRoute == route) return
    navigate(route) {
        launchSingleTop = true
        // This brings back state only if some earlier navigation saved state for this route.
        restoreState = true
    }
}
