/*
 * Holds a single empty composable lambda that works as do-nothing slot content.
 */
package selvenia.tool.com.ui.screens

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreen {
  internal val placeholderLambda: @Composable () -> Unit = {}
}
