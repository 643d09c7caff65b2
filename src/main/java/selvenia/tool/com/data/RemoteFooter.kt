package selvenia.tool.com.data

/**
 * The links that the about screen lists, in the server's order.
 */
data class RemoteFooter(
    val links: List<RemoteFooterLink>
)
