/*
 * Immutable snapshot of one miner; only ip and port are required, and every other field has a
 * default.
 */
package selvenia.tool.com.model

/**
 * lastSeenMs defaults to the clock at construction, so copy() keeps the earlier time unless a new
 * one is passed.
 */
data class MinerDevice(
    val ip: String,
    val port: Int,
    val apiVersion: Int = 3,

    val workerName: String? = null,
    val hashrateThs5s: Double? = null,
    val tempC: Double? = null,
    val boardTempsC: List<Double> = emptyList(),
    val powerW: Int? = null,

    val dataSource: String = "نامشخص",
    val lastSeenMs: Long = System.currentTimeMillis(),
    val errors: List<MinerError> = emptyList()
)
