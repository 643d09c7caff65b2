/*
 * Immutable record tying an id and a miner IP to an action string.
 */
package selvenia.tool.com.data

data class RemoteMinerAction(
    val id: Int,
    val minerIp: String,
    val action: String
)
