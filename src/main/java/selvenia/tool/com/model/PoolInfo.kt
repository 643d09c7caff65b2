/*
 * Holds one pool entry; all fields are nullable, yet none has a default.
 */
package selvenia.tool.com.model

data class PoolInfo(
    val pool: Int?,
    val url: String?,
    val status: String?,
    val priority: Int?,
    val user: String?,
    val accepted: Long?,
    val rejected: Long?,
    val lastShareTime: Long?
)
