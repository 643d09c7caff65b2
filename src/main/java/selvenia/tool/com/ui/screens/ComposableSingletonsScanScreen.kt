/*
 * Stores reusable composable lambdas for slot content. Three are empty and render nothing. Three
 * draw a cross glyph: two as padded text in a fixed color, and one centered in a Box using the
 * theme's primary color.
 */
package selvenia.tool.com.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsScanScreen {
  internal val placeholderLambda: @Composable () -> Unit = {}

  internal val placeholderSecondLambda: @Composable () -> Unit = {}

  /**
   * This is the larger variant of closeTextSmallLambda, at 18sp with 11dp horizontal padding
   * against 17sp and 10dp. Its color is fixed, not themed.
   */
  internal val closeTextLambda: @Composable () -> Unit = {
    Text(text = "×", modifier = Modifier.padding(horizontal = 11.dp, vertical = 2.dp),
        color = Color(0xFFFF5D6C), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
  }

  /**
   * MaterialTheme is read when the lambda runs, so the glyph follows whichever color scheme is
   * active.
   */
  internal val closeBoxLambda: @Composable () -> Unit = {
    Box(modifier = Modifier, contentAlignment = Alignment.Center) {
      Text(text = "×", color = MaterialTheme.colorScheme.primary, fontSize = 24.sp,
          fontWeight = FontWeight.ExtraBold)
    }
  }

  internal val placeholderThirdLambda: @Composable () -> Unit = {}

  internal val closeTextSmallLambda: @Composable () -> Unit = {
    Text(text = "×", modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
        color = Color(0xFFFF5D6C), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
  }
}
