/*
 * Keeps an empty composable lambda and a spinner lambda as shared values.
 */
package selvenia.tool.com.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable

internal object ComposableSingletonsTutorialScreen {
  internal val placeholderLambda: @Composable () -> Unit = {}

  /**
   * The receiver is BoxWithConstraintsScope, so this lambda only fits BoxWithConstraints content.
   */
  internal val progressIndicatorLambda: @Composable BoxWithConstraintsScope.() -> Unit = {
    CircularProgressIndicator()
  }
}
