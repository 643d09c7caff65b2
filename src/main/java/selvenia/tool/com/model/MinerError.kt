package selvenia.tool.com.model

/**
 * An error a miner reported, or one met while reading it. code is null when the source gives none.
 */
data class MinerError(
    val source: String,
    val code: String?,
    val message: String,
    val severity: String
)
