package selvenia.tool.com.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import selvenia.tool.com.R

// The Material 3 defaults.
val typography = Typography()

// The app's Persian font, used by the premium buttons.
val peydaFontFamily = FontFamily(Font(R.font.peydaweb_regular))
