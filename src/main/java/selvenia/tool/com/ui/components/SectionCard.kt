/*
 * Wraps caller content in a full-width elevated card with the panel color, 20 dp rounded corners
 * and a bold title.
 */
package selvenia.tool.com.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import selvenia.tool.com.ui.theme.panelCardColor

/**
 * A titled card; content is laid out in a Column below the title.
 */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor())
    ) {
        // The 14 dp padding sits inside the card, around both the title and the content.
        Column(modifier = Modifier.padding(14.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Content runs in this Column's scope, so callers can use ColumnScope modifiers. No
            // spacing is added between the title and the content, so callers add their own.
            content()
        }
    }
}
