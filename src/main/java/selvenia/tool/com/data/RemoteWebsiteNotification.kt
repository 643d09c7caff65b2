/*
 * Immutable notification data; buttons has no default, so every construction must supply a list.
 */
package selvenia.tool.com.data

data class RemoteWebsiteNotification(
    val id: String,
    val enabled: Boolean,
    val level: String,
    val title: String,
    val body: String,
    val buttons: List<RemoteButton>
)
