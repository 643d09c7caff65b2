/*
 * Shows a list of remotely configured tutorials and, once one is picked, a detail view with a
 * video, images, body text and link buttons. TutorialScreen owns all state. A launch effect loads
 * the config and the app-lock flag, and a second effect keyed on the selected tutorial's id and
 * version prepares the video through prepareTutorialVideo. The results are passed down as
 * parameters to TutorialListContent or TutorialVideoContent, and the selection alone decides which
 * of the two is shown. Videos are kept under the app's files directory and reused while
 * SharedPreferences holds the same id/version key, while images are fetched by two separate
 * loaders.
 */
package selvenia.tool.com.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.data.AppStrings
import selvenia.tool.com.data.RemoteAppLock
import selvenia.tool.com.data.RemoteConfigClient
import selvenia.tool.com.data.RemoteTutorial
import selvenia.tool.com.ui.components.PremiumButton
import selvenia.tool.com.ui.theme.panelBackgroundBrush
import selvenia.tool.com.ui.theme.panelCardAltColor
import selvenia.tool.com.ui.theme.panelCardColor
import selvenia.tool.com.ui.theme.panelStrokeColor
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Screen entry point; onBack is reached only from the list view, because the back button first
 * clears a selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TutorialScreen(language: AppLanguage, onBack: () -> Unit) {
    val context = LocalContext.current
    // Null means the list view is shown; a non-null value means the detail view, and its id and
    // version drive the video effect below.
    var selectedTutorial by remember { mutableStateOf<RemoteTutorial?>(null) }
    // Starts with the fallback list so the state has a value before the remote config arrives; it
    // is replaced once the load finishes.
    var tutorials by remember { mutableStateOf(RemoteConfigClient.fallbackTutorials) }
    var videoUri by remember { mutableStateOf<Uri?>(null) }
    var isLoadingList by remember { mutableStateOf(true) }
    var isLoadingVideo by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Unlocked default, kept whenever the config cannot be loaded.
    var appLock by remember { mutableStateOf(RemoteAppLock(false, "", "", "")) }

    LaunchedEffect(Unit) {
        isLoadingList = true
        errorMessage = null
        // runCatching turns any failure of loadTutorialConfig into null, so a failed load falls
        // back below instead of crashing; the IO dispatcher keeps the blocking load off the main
        // thread.
        val remote = runCatching { withContext(Dispatchers.IO) { loadTutorialConfig(context) } }.getOrNull()
        appLock = remote?.appLock ?: RemoteAppLock(false, "", "", "")
        // Keeps only enabled tutorials that have something to show: a video, an image, body text
        // or at least one button. A tutorial with only a title is dropped. If every entry is
        // filtered out, the list is empty and the "noTutorials" text appears; the fallback list is
        // used only when no config was loaded.
        tutorials = remote?.tutorials
            ?.filter { it.enabled && (it.videoUrl.isNotBlank() || it.imageUrl.isNotBlank() || it.body.isNotBlank() || it.buttons.isNotEmpty()) }
            ?: RemoteConfigClient.fallbackTutorials
        isLoadingList = false
    }

    // The keys are the id and version, so picking another tutorial or getting a new version
    // restarts the effect and cancels the running one; clearing the selection also restarts it,
    // but it returns at once.
    LaunchedEffect(selectedTutorial?.id, selectedTutorial?.version) {
        val tutorial = selectedTutorial ?: return@LaunchedEffect
        isLoadingVideo = true
        errorMessage = null
        // A tutorial without a video URL gets a null URI and no download. A failure stores a
        // localized error and leaves the URI null, so the detail view falls back to the image or
        // to the no-video text.
        videoUri = if (tutorial.videoUrl.isBlank()) null else runCatching {
            withContext(Dispatchers.IO) { prepareTutorialVideo(context, tutorial) }
        }.getOrElse {
            // A cancelled download (the tutorial was left or changed) is not a failure
            if (it is CancellationException) throw it
            errorMessage = localized(language, "videoUnavailable")
            null
        }
        isLoadingVideo = false
    }

    // The empty onDismissRequest and empty confirm button leave the user no way to close the
    // dialog. It stays while the loaded lock is set and shows the config's title and body, or
    // localized defaults when they are blank.
    if (appLock.locked) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = {
                Text(
                    text = appLock.title.ifBlank { localized(language, "appLocked") },
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = {
                Text(appLock.body.ifBlank { localized(language, "deviceDisabled") })
            },
        )
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(panelBackgroundBrush()),
    ) {
        // Example: a window 360dp wide and 600dp tall is both compact and shortPhone, which gives
        // 10dp side padding and 10dp spacing; at 400 by 700 both values become 14dp.
        val compact = maxWidth < 370.dp
        val shortPhone = maxHeight < 640.dp
        val sidePadding = if (compact) 10.dp else 14.dp
        val verticalSpacing = if (shortPhone) 10.dp else 14.dp
        // The title is the selected tutorial's title when it is not blank. Otherwise it is
        // "chooseTutorial" in the list view and "tutorial" for an untitled selection.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = selectedTutorial?.title?.takeIf(String::isNotBlank)
                                ?: if (selectedTutorial == null) localized(language, "chooseTutorial") else localized(language, "tutorial"),
                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                        )
                    },
                    navigationIcon = {
                        PremiumButton(
                            text = localized(language, "back"),
                            modifier = Modifier.padding(start = 8.dp),
                            color = MaterialTheme.colorScheme.primary,
                            height = 40.dp,
                            tonal = true,
                            onClick = { if (selectedTutorial != null) selectedTutorial = null else onBack() },
                        )
                    },
                )
            },
        ) { contentPadding ->
            Column(
                modifier = Modifier
                    .padding(contentPadding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(sidePadding),
                verticalArrangement = Arrangement.spacedBy(verticalSpacing),
            ) {
                // Local copy so the null check smart-casts; a delegated state property cannot be
                // smart-cast.
                val selected = selectedTutorial
                if (selected == null) {
                    TutorialListContent(
                        language = language,
                        isLoadingList = isLoadingList,
                        tutorials = tutorials,
                        onSelect = { selectedTutorial = it },
                    )
                } else {
                    TutorialVideoContent(
                        language = language,
                        tutorial = selected,
                        uri = videoUri,
                        isLoadingVideo = isLoadingVideo,
                        errorText = errorMessage,
                        onChooseAnother = { selectedTutorial = null },
                    )
                }
            }
        }
    }
}

/**
 * Every visible text on this screen is looked up through AppStrings for the current language.
 */
private fun localized(language: AppLanguage, key: String): String = AppStrings.get(language, key)

@Composable
private fun TutorialListContent(
    language: AppLanguage,
    isLoadingList: Boolean,
    tutorials: List<RemoteTutorial>,
    onSelect: (RemoteTutorial) -> Unit,
) {
    // Lists the tutorials inside one card; the same 370dp compact threshold as the screen sets
    // padding and spacing.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val cardShape = RoundedCornerShape(24.dp)
        val compact = maxWidth < 370.dp
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, panelStrokeColor(), cardShape),
            shape = cardShape,
            colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor()),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 10.dp),
        ) {
            Column(
                modifier = Modifier.padding(if (compact) 10.dp else 14.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
            ) {
                Text(
                    text = localized(language, "chooseTutorialOne"),
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                )
                // Loading is checked before emptiness, so the fallback list and the "noTutorials"
                // message stay hidden until the config load ends.
                when {
                    isLoadingList -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator()
                        Text(localized(language, "loadingTutorials"))
                    }

                    tutorials.isEmpty() -> Text(
                        text = localized(language, "noTutorials"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    else -> tutorials.forEach { tutorial ->
                        val itemShape = RoundedCornerShape(18.dp)
                        // The whole card is clickable; passing the tutorial to onSelect sets the
                        // screen's selection and so switches to the detail view.
                        ElevatedCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.dp, panelStrokeColor(), itemShape)
                                .clickable { onSelect(tutorial) },
                            shape = itemShape,
                            colors = CardDefaults.elevatedCardColors(containerColor = panelCardAltColor()),
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(
                                    text = tutorial.title.ifBlank { localized(language, "tutorial") },
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                )
                                // The body preview is cut to two lines; the full text is shown in
                                // the detail view.
                                if (tutorial.body.isNotBlank()) {
                                    Text(
                                        text = tutorial.body,
                                        style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 2,
                                    )
                                }
                                // The call-to-action label depends only on whether a video URL
                                // exists, not on whether the video is already cached.
                                Text(
                                    text = localized(language, if (tutorial.videoUrl.isNotBlank()) "watchVideo" else "readMore"),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TutorialVideoContent(
    language: AppLanguage,
    tutorial: RemoteTutorial,
    uri: Uri?,
    isLoadingVideo: Boolean,
    errorText: String?,
    onChooseAnother: () -> Unit,
) {
    // Renders the selected tutorial. At most one of the media branches below is shown, followed by
    // the optional image, error, body, buttons and a way back.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val cardShape = RoundedCornerShape(24.dp)
        val compact = maxWidth < 370.dp
        val shortPhone = maxHeight < 620.dp
        // Example: maxHeight 700 and maxWidth 360 is not short but is compact, so the video height
        // is 340dp; at 400dp width it is 430dp, and any height under 620dp gives 300dp.
        val videoHeight = if (shortPhone) 300.dp else if (compact) 340.dp else 430.dp
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, panelStrokeColor(), cardShape),
            shape = cardShape,
            colors = CardDefaults.elevatedCardColors(containerColor = panelCardColor()),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 10.dp),
        ) {
            Column(
                modifier = Modifier.padding(if (compact) 10.dp else 14.dp),
                verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Priority order is spinner, then player, then large image, then the no-video
                // text. A video-only tutorial whose download failed reaches the last branch, and a
                // tutorial with neither video nor image shows none of them.
                when {
                    isLoadingVideo -> {
                        CircularProgressIndicator()
                        Text(localized(language, "preparingVideo"))
                    }

                    uri != null -> {
                        // The factory builds the VideoView once, while update runs on every
                        // recomposition.
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    val controller = MediaController(ctx)
                                    controller.setAnchorView(this)
                                    setMediaController(controller)
                                    // The tag starts as a value that differs from any file URI
                                    // string, so the first update loads the source.
                                    tag = ""
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(videoHeight),
                            update = {
                                // Only reload the player when the video source changes.
                                if (it.tag != uri.toString()) {
                                    // Storing the URI string in the tag lets later recompositions
                                    // with the same URI skip setVideoURI and keep playback going.
                                    it.tag = uri.toString()
                                    it.setVideoURI(uri)
                                    // Playback starts on its own once the media is prepared and
                                    // plays once without looping.
                                    it.setOnPreparedListener { mediaPlayer ->
                                        mediaPlayer.isLooping = false
                                        it.start()
                                    }
                                }
                            },
                        )
                    }

                    // Reached only when nothing is loading and there is no URI: image-only
                    // tutorials, or tutorials whose video failed, show the image in the video
                    // slot.
                    tutorial.imageUrl.isNotBlank() -> {
                        RemoteTutorialImage(
                            url = tutorial.imageUrl,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(if (compact) 180.dp else 230.dp),
                        )
                    }

                    // A video URL without a URI after loading means preparation failed; the
                    // effect's error text appears below this message.
                    tutorial.videoUrl.isNotBlank() -> {
                        Text(
                            text = localized(language, "noVideo"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }

                // Below the spinner or the player only: without either, the image branch above shows it.
                if (tutorial.imageUrl.isNotBlank() && (isLoadingVideo || uri != null)) {
                    // Uses the view-based loader rather than RemoteTutorialImage, at 220dp instead
                    // of 230dp on wide screens.
                    RemoteImageBox(url = tutorial.imageUrl, height = if (compact) 180.dp else 220.dp)
                }

                // Set by the screen's video effect only when preparing the video failed.
                if (errorText != null) {
                    Text(
                        text = errorText,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (tutorial.body.isNotBlank()) {
                    // Keyed on tutorial.id, so opening another tutorial collapses the text again;
                    // once expanded, it has no way to collapse.
                    var expanded by remember(tutorial.id) { mutableStateOf(false) }
                    Text(
                        text = tutorial.body,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = if (expanded) Int.MAX_VALUE else 6,
                    )
                    // Example: a 300-character body shows the button until it is tapped, while a
                    // 200-character body never shows it.
                    if (tutorial.body.length > 220 && !expanded) {
                        PremiumButton(
                            text = localized(language, "readMore"),
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.primary,
                            height = 40.dp,
                            tonal = true,
                            onClick = { expanded = true },
                        )
                    }
                }
                if (tutorial.buttons.isNotEmpty()) {
                    val context = LocalContext.current
                    // Only the first three buttons are shown. Index 0 is a filled primary button,
                    // and indexes 1 and 2 are tonal buttons with fixed green and amber colors.
                    tutorial.buttons.take(3).forEachIndexed { index, button ->
                        val color = when (index) {
                            0 -> MaterialTheme.colorScheme.primary
                            1 -> Color(0xFF22E6A6)
                            else -> Color(0xFFFFB020)
                        }
                        PremiumButton(
                            text = button.text,
                            modifier = Modifier.fillMaxWidth(),
                            color = color,
                            height = 44.dp,
                            tonal = index > 0,
                            onClick = {
                                if (button.url.isNotBlank()) {
                                    // A button with a blank URL renders but does nothing when
                                    // tapped.
                                    openUrl(context, button.url)
                                }
                            },
                        )
                    }
                }
                // Has the same effect as the top-bar back button in the detail view: it clears the
                // selection.
                PremiumButton(
                    text = localized(language, "chooseAnotherTutorial"),
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    height = 46.dp,
                    tonal = true,
                    onClick = onChooseAnother,
                )
            }
        }
    }
}

/**
 * Downloads the image with downloadBitmap on the IO dispatcher and shows it cropped with rounded
 * corners; until then, or after a failure, a tinted placeholder fills the same space.
 */
@Composable
private fun RemoteTutorialImage(url: String, modifier: Modifier = Modifier) {
    // Keyed on url, so a new URL resets to null and the old image does not stay visible while the
    // new one loads.
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url) {
        // Any failure becomes null, which keeps the placeholder; there is no retry until the URL
        // changes.
        bitmap = runCatching {
            withContext(Dispatchers.IO) { downloadBitmap(url) }
        }.getOrNull()
    }
    val remoteBitmap = bitmap
    if (remoteBitmap != null) {
        Image(
            bitmap = remoteBitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(18.dp)),
            contentScale = ContentScale.Crop,
        )
    } else {
        BoxWithConstraints(
            modifier = modifier
                .clip(RoundedCornerShape(18.dp))
                .background(panelCardAltColor()),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner appears only in placeholders narrower than 170dp; wider ones stay a
            // plain tinted box.
            if (maxWidth < 170.dp) CircularProgressIndicator()
        }
    }
}

/**
 * Blocking network call, so it must run off the main thread. It throws on a non-2xx status or data
 * that cannot be decoded, and callers wrap it in runCatching.
 */
private fun downloadBitmap(url: String): Bitmap {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 15_000
        readTimeout = 30_000
        setRequestProperty("User-Agent", "MinerPool-Android")
    }
    // The finally block disconnects on success and on every thrown error.
    return try {
        val code = connection.responseCode
        // Example: a 404 response throws IllegalStateException "image failed: HTTP 404", which
        // RemoteTutorialImage turns into a null bitmap.
        if (code !in 200..299) error("image failed: HTTP $code")
        // decodeStream returns null when the bytes are not a decodable image, and that null is
        // turned into an error.
        connection.inputStream.use { BitmapFactory.decodeStream(it) }
            ?: error("invalid image")
    } finally {
        connection.disconnect()
    }
}

@Composable
private fun RemoteImageBox(url: String, height: Dp) {
    // Image loader built on an ImageView: the first update for a URL starts a background fetch,
    // and the result is placed into the view afterwards.
    AndroidView(
        factory = { ctx ->
            ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                adjustViewBounds = true
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        update = { imageView ->
            if (imageView.tag != url) {
                // The tag records the URL already requested, so recompositions with the same URL
                // do not start another download.
                imageView.tag = url
                // A plain thread, not tied to the composition or to any coroutine, performs the
                // blocking fetch.
                Thread {
                    // Any exception is swallowed and the ImageView stays empty.
                    runCatching {
                        val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                        // post runs setImageBitmap on the view's UI thread, which view access
                        // requires.
                        imageView.post { imageView.setImageBitmap(bitmap) }
                    }
                }.start()
            }
        },
    )
}

/**
 * Returns a file URI for a local copy of the tutorial video and downloads it first when no valid
 * copy exists. The work is blocking, so the screen calls it on the IO dispatcher, and it throws on
 * a blank URL or a failed download.
 */
internal fun prepareTutorialVideo(context: Context, tutorial: RemoteTutorial): Uri {
    val url = tutorial.videoUrl.trim()
    if (url.isBlank()) error("tutorial video url is empty")
    // For each tutorial id, the preferences hold the id/version key of the last download that
    // finished.
    val prefs = context.getSharedPreferences("minerpool_tutorial_cache", Context.MODE_PRIVATE)
    // Example: id "intro" with version 2 gives the key "intro_2" and the file
    // tutorial_intro_2.mp4.
    val cacheKey = "${tutorial.id}_${tutorial.version}"
    val fileName = tutorialCacheFileName(cacheKey.ifBlank { "remote" })
    // mkdirs creates the folder on first use and does nothing when it already exists.
    val cacheDir = File(context.filesDir, "tutorial_cache").apply { mkdirs() }
    val tutorialFile = File(cacheDir, fileName)
    // Reuse the cached file while the stored id/version key still matches.
    val cachedKey = prefs.getString("tutorial_key_${tutorial.id}", "")
    // All three checks must pass. A file of 1024 bytes or less is treated as missing and
    // downloaded again.
    if (cachedKey == cacheKey && tutorialFile.exists() && tutorialFile.length() > 1024) {
        return Uri.fromFile(tutorialFile)
    }

    // Drop the older cached version of this tutorial (the file of its stored key) before downloading the new one.
    File(cacheDir, tutorialCacheFileName(cachedKey.orEmpty())).delete()

    // Writes over tutorialFile. An exception propagates to the caller, so the key below is not
    // stored.
    downloadToFile(context, url, tutorialFile)
    // The key is saved only after the download returns, so an interrupted download is never reused
    // as cached; apply() persists it asynchronously.
    prefs.edit().putString("tutorial_key_${tutorial.id}", cacheKey).apply()
    return Uri.fromFile(tutorialFile)
}

/**
 * Every character other than letters, digits, underscore and hyphen becomes an underscore, for
 * example "intro 1_3" becomes "tutorial_intro_1_3.mp4". The same key always yields the same name,
 * which the cache lookup and the cleanup of old files depend on.
 */
private fun tutorialCacheFileName(key: String) = "tutorial_${key.replace(Regex("[^A-Za-z0-9_-]"), "_")}.mp4"

/**
 * Streams the response body into target, with a 60-second read timeout (twice the image limit), a
 * fixed User-Agent, and the value of RemoteConfigClient.getDeviceId sent as the X-Device-ID
 * header.
 */
private fun downloadToFile(context: Context, url: String, target: File) {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 15_000
        readTimeout = 60_000
        setRequestProperty("User-Agent", "MinerPool-Android")
        setRequestProperty("X-Device-ID", RemoteConfigClient.getDeviceId(context))
    }
    try {
        val code = connection.responseCode
        // A non-2xx status throws before the target file is opened, so an error response is never
        // written to disk.
        if (code !in 200..299) error("download failed: HTTP $code")
        // use closes both streams even when copying fails partway.
        connection.inputStream.use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        }
    } finally {
        connection.disconnect()
    }
}
