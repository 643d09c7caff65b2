/*
 * Fetches a URL's bytes on the IO dispatcher and decodes them into a Bitmap, closing the stream
 * afterwards.
 */
package selvenia.tool.com.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadRemoteBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    URL(url).openStream().use(BitmapFactory::decodeStream)
}
