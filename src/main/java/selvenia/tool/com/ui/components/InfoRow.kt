/*
 * Draws one label and value pair as a full-width row with a 12 dp gap between them.
 */
package selvenia.tool.com.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import selvenia.tool.com.ui.theme.panelMutedColor

/**
 * One label and value line; the value takes the end of the row.
 */
@Composable
fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The label is unweighted, so it is measured first at its own width, and a long label
        // narrows the value's share.
        Text(text = label, color = panelMutedColor(), style = MaterialTheme.typography.bodyMedium)
        // weight(1f) gives the value all remaining width. TextAlign.End pushes it to the trailing
        // edge, which is the left side in a right-to-left layout.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End
        )
    }
}
