package selvenia.tool.com.data

/**
 * A button from the remote config; a blank url makes it do nothing.
 */
data class RemoteButton(
    val text: String,
    val url: String
)
