/*
 * Immutable per-device readings. Every field defaults to null, so any subset can be filled and
 * absent values stay null.
 */
package selvenia.tool.com.model

data class DevInfo(
    val index: Int? = null,
    val name: String? = null,
    val status: String? = null,
    val enabled: String? = null,

    val tempC: Double? = null,
    val hashrateThs5s: Double? = null,
    val hashrateThsAvg: Double? = null,

    val accepted: Long? = null,
    val rejected: Long? = null
)
