package selvenia.tool.com.data

/**
 * While locked is true the tutorial screen shows a dialog that cannot be dismissed.
 */
data class RemoteAppLock(
    val locked: Boolean,
    val title: String,
    val body: String,
    val buttonText: String
)
