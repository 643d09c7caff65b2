/*
 * Immutable live-monitoring settings; sharePassword defaults to empty, so callers may omit it.
 */
package selvenia.tool.com.data

data class RemoteLiveMonitoring(
    val enabled: Boolean,
    val showButton: Boolean,
    val shareUrl: String,
    val uploadIntervalSeconds: Int,
    val allowRemoteFix: Boolean,
    val sharePassword: String = ""
)
