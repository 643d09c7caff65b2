/*
 * Keeps a back icon, a one-line text label and a refresh icon as shared composable lambdas, so
 * they can be passed as slot content without building new lambdas on each recomposition.
 */
package selvenia.tool.com.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMinerDetailScreen {
  internal val backIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Back")
  }

  /**
   * The label is clipped to a single line instead of wrapping.
   */
  internal val webLabelLambda: @Composable () -> Unit = {
    Text(text = "وب", maxLines = 1)
  }

  internal val refreshIconLambda: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Refresh")
  }
}
