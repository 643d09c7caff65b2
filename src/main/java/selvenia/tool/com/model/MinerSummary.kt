/*
 * Holds one miner's status snapshot addressed by ip and port; every other reading is nullable and
 * defaults to null, and raw defaults to empty.
 */
package selvenia.tool.com.model

data class MinerSummary(
    val ip: String,
    val port: Int,
    val hashrateThs5s: Double? = null,
    val hashrateThsAvg: Double? = null,
    val temperatureC: Double? = null,
    val chipTempMax: Double? = null,
    val fanIn: Int? = null,
    val fanOut: Int? = null,
    val powerW: Double? = null,
    val powerLimitW: Int? = null,
    val powerMode: String? = null,
    val uptimeS: Long? = null,
    val accepted: Long? = null,
    val rejected: Long? = null,
    val hashStable: Boolean? = null,
    val raw: Map<String, Any?> = emptyMap()
) {
    // Shorthand aliases for hashrateThs5s and temperatureC
    val hrThs5s: Double? get() = hashrateThs5s
    /**
     * Body properties stay out of equals, hashCode, toString and copy.
     */
    val temp: Double? get() = temperatureC
}
