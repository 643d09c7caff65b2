package selvenia.tool.com.model

/**
 * Everything the detail screen shows of one miner. rawDebugJson is the miner's replies as text.
 */
data class MinerDetail(
    val ip: String,
    val port: Int,
    val apiVersion: Int,
    val summary: MinerSummary?,
    val pools: List<PoolInfo>,
    val devs: List<DevInfo>,
    val powerW: Double?,
    val elapsedS: Long?,
    val rawDebugJson: String?,
    val errors: List<MinerError>
)
