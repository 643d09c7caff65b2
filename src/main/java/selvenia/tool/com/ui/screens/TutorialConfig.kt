package selvenia.tool.com.ui.screens

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import selvenia.tool.com.data.RemoteConfigClient

internal suspend fun loadTutorialConfig(context: Context) = withContext(Dispatchers.IO) {
    // The event is reported before the config fetch. Both calls pass the same number and label, so
    // change them together.
    RemoteConfigClient.reportEvent(context, "open_tutorial", 946, "v9.46")
    RemoteConfigClient.fetchConfig(context, 946, "v9.46")
}
