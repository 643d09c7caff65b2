/*
 * Draws one row of a lazy list of remote website notices. Given the row index, it looks up the
 * notice and shows it in an AppWebsiteNoticeCard. The card gets a dismiss action built over the
 * shared dismissed-id state and an action that opens the notice's link.
 */
package selvenia.tool.com.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import selvenia.tool.com.data.RemoteWebsiteNotification

internal class AppNoticeItemContent(
    private val items: List<RemoteWebsiteNotification>,
    private val context: Context,
    private val dismissedNoticeIds: MutableState<Set<String>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws rather than drawing an
        // empty row.
        val notice = items[index]
        // Keyed on the notice, so the action survives recomposition and is rebuilt only when this
        // row shows a different notice.
        val dismissNotice = remember(notice) {
            DismissNoticeAction(notice, dismissedNoticeIds)
        }
        // Keyed only on context, so one open-URL action is reused for every notice while the
        // context stays the same.
        val openNoticeUrl = remember(context) {
            OpenNoticeUrlAction(context)
        }

        AppWebsiteNoticeCard(
            notice = notice,
            onDismiss = dismissNotice,
            onOpenUrl = openNoticeUrl
        )
    }
}
