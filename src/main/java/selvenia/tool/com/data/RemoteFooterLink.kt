package selvenia.tool.com.data

/**
 * icon names the logo, such as "telegram" or "website".
 */
data class RemoteFooterLink(
    val id: String,
    val title: String,
    val url: String,
    val icon: String,
    val enabled: Boolean
)
