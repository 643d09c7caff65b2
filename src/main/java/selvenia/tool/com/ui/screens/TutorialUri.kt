/*
 * Runs tutorial video preparation on the IO dispatcher and returns the resulting Uri, so the
 * calling thread is not blocked.
 */
package selvenia.tool.com.ui.screens

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import selvenia.tool.com.data.RemoteTutorial

private suspend fun prepareTutorialUri(context: Context, item: RemoteTutorial): Uri =
    withContext(Dispatchers.IO) {
        prepareTutorialVideo(context, item)
    }
