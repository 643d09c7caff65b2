/*
 * Loads the tutorial configuration off the main thread, first reporting an open_tutorial event
 * tagged with the app's version code and version name.
 */
package selvenia.tool.com.ui.screens

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import selvenia.tool.com.BuildConfig
import selvenia.tool.com.data.RemoteConfigClient

internal suspend fun loadTutorialConfig(context: Context) = withContext(Dispatchers.IO) {
    // The event is reported before the config fetch.
    RemoteConfigClient.reportEvent(context, "open_tutorial", BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    // Its result becomes the return value of the whole function.
    RemoteConfigClient.fetchConfig(context, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
}
