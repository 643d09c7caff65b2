/*
 * Immutable message data; an omitted kind becomes "everyOpen" and omitted buttons an empty list.
 */
package selvenia.tool.com.data

data class RemoteMessage(
    val enabled: Boolean,
    val version: String,
    val title: String,
    val body: String,
    val buttonText: String,
    val kind: String = "everyOpen",
    val buttons: List<RemoteButton> = emptyList()
)
