/*
 * Immutable tutorial data with a string id; an omitted imageUrl is empty and omitted buttons an
 * empty list.
 */
package selvenia.tool.com.data

data class RemoteTutorial(
    val id: String,
    val enabled: Boolean,
    val version: String,
    val title: String,
    val videoUrl: String,
    val body: String,
    val imageUrl: String = "",
    val buttons: List<RemoteButton> = emptyList()
)
