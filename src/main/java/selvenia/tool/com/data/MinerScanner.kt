package selvenia.tool.com.data

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.util.IpRange

class MinerScanner(
    // Repositories with short (fast) timeouts tried first and longer (slow) timeouts used as fallback,
    // so slow hosts still get data while the first attempt stays responsive.
    private val repoFast: MinerRepository = MinerRepository(connectTimeoutMs = 650, readTimeoutMs = 900),
    private val repoSlow: MinerRepository = MinerRepository(connectTimeoutMs = 1500, readTimeoutMs = 2500)
) {
    sealed class ScanEvent {
        data class FoundEv(val f: Found) : ScanEvent()
        data class ProgressEv(val p: Progress) : ScanEvent()
    }
    data class Found(val device: MinerDevice)
    data class Progress(val cycle: Int, val scanned: Int, val total: Int, val found: Int, val error: String?)

    // Checks the discovery ports first (via fastProbePort) and only then runs the full probes concurrently.
    internal suspend fun tryProbeAuto(ip: String, discoveryPorts: IntArray, v3InfoPort: Int, v2InfoPort: Int): MinerDevice? = coroutineScope {
        /**
         * distinct() avoids probing a port twice, and any() stops at the first open port. With n
         * closed ports the worst case is n × 250 ms.
         */
        val anyOpen = discoveryPorts.distinct().any { fastProbePort(ip, it) }
        if (!anyOpen) return@coroutineScope null

        // Probe all endpoints (v3, v2, LuCI) concurrently, then merge same-IP candidates
        // preferring the one with the richer payload.
        val channel = Channel<MinerDevice?>(capacity = 3)
        /**
         * Capacity 3 lets all three probes send without waiting for the receiver, and runCatching
         * turns failures into null, so each job sends exactly once and repeat(3) below always
         * completes.
         */
        val v3Job = launch(Dispatchers.IO) { channel.send(runCatching { tryProbeV3(ip, v3InfoPort) }.getOrNull()?.takeForIp(ip)) }
        val v2Job = launch(Dispatchers.IO) { channel.send(runCatching { tryProbeV2(ip, v2InfoPort) }.getOrNull()?.takeForIp(ip)) }
        val luciJob = launch(Dispatchers.IO) { channel.send(runCatching { tryProbeLuci(ip, 443) }.getOrNull()?.takeForIp(ip)) } // always probe LuCI too
        val results = buildList {
            // Consume exactly the 3 results (v3, v2, LuCI) before joining.
            repeat(3) {
                channel.receive()?.let { d ->
                    // Only keep candidates that carry something useful (hashrate/temp/power/worker/error).
                    if (d.isUsefulForCard()) add(d)
                }
            }
            v3Job.join(); v2Job.join(); luciJob.join()
        }
        /**
         * Returns null when no probe produced a useful candidate.
         */
        results.reduceOrNull { a, b -> mergeFromSameIp(a, b) }
    }

    internal fun MinerDevice.isUsefulForCard() = hashrateThs5s != null || tempC != null || powerW != null || !workerName.isNullOrBlank() || errors.isNotEmpty()

    /**
     * Drops a result reporting a different IP than the one probed, so merging and foundMap keys
     * stay per requested host.
     */
    internal fun MinerDevice.takeForIp(requestIp: String): MinerDevice? = if (ip == requestIp) copy(ip = requestIp) else null

    // Merge at the same IP: prefer the candidate with the higher completeness score
    // (apiVersion plus presence of hashrate/temp/board temps/power/workerName),
    // then fill missing fields from the other one so no useful data is lost.
    internal fun mergeFromSameIp(self: MinerDevice, other: MinerDevice): MinerDevice {
        if (self.ip != other.ip) return self
        // Strictly greater means a tie keeps self. The === below picks the other candidate even
        // when both are structurally equal.
        val preferred = if (other.scoreForCard() > self.scoreForCard()) other else self
        val alt = if (preferred === self) other else self

        // Fill every field from the preferred side, falling back to the other one.
        val mergedWorker = preferred.workerName ?: alt.workerName
        val mergedHash   = preferred.hashrateThs5s ?: alt.hashrateThs5s
        val mergedTemp   = preferred.tempC ?: alt.tempC
        val mergedBoards = if (preferred.boardTempsC.isEmpty()) alt.boardTempsC else preferred.boardTempsC
        val mergedPower  = preferred.powerW ?: alt.powerW

        // Concatenate errors from both (distinct on source+code+message+severity to avoid exact duplicates).
        val mergedErr = (preferred.errors + alt.errors).distinctBy { "${it.source}|${it.code}|${it.message}|${it.severity}" }

        // Blank sources are dropped and equal ones are collapsed, so "A" and "A" gives "A", while
        // "A" and "B" gives "A + B".
        val mergedSource = listOf(preferred.dataSource, alt.dataSource).filter { it.isNotBlank() }.distinct().joinToString(" + ")

        // Rebuild MinerDevice via copy (IP stays as is).
        return preferred.copy(
            workerName = mergedWorker,
            hashrateThs5s = mergedHash,
            tempC = mergedTemp,
            boardTempsC = mergedBoards,
            powerW = mergedPower,
            errors = mergedErr,
            dataSource = mergedSource
        )
    }

    /**
     * Example: hashrate and temp present with apiVersion 3 gives 4 + 3 + 3 = 10. Field presence
     * alone adds at most 12.
     */
    private fun MinerDevice.scoreForCard(): Int {
        var s = 0
        if (hashrateThs5s != null) s += 4
        if (tempC != null) s += 3
        if (boardTempsC.isNotEmpty()) s += 2
        if (powerW != null) s += 2
        if (!workerName.isNullOrBlank()) s += 1
        s += apiVersion  // higher API versions score higher
        return s
    }

    internal fun tryProbeV3(ip: String, portV3: Int): MinerDevice? {
        // The slow repository is tried only when the fast one throws or returns null. The worst
        // case is the sum of both sets of timeouts.
        runCatching { repoFast.probeDeviceV3(ip, portV3) }.getOrNull()?.let { return it }
        return runCatching { repoSlow.probeDeviceV3(ip, portV3) }.getOrNull()
    }

    internal fun tryProbeV2(ip: String, portV2: Int): MinerDevice? {
        runCatching { repoFast.probeDeviceV2(ip, portV2) }.getOrNull()?.let { return it }
        return runCatching { repoSlow.probeDeviceV2(ip, portV2) }.getOrNull()
    }

    internal fun tryProbeLuci(ip: String, port: Int): MinerDevice? {
        runCatching { repoFast.probeDeviceLuci(ip, port) }.getOrNull()?.let { return it }
        return runCatching { repoSlow.probeDeviceLuci(ip, port) }.getOrNull()
    }

    /**
     * Continuous scanner: scans the whole range in cycles, waiting [cycleDelayMs] between cycles.
     * Runs inside channelFlow until the collector is cancelled.
     */
    fun continuousScan(
        ipRange: IpRange,
        discoveryPorts: IntArray = intArrayOf(443),
        v3InfoPort: Int = 4433,
        v2InfoPort: Int = 4028,
        concurrency: Int = 4,
        cycleDelayMs: Long = 900L
    ): Flow<ScanEvent> = channelFlow {
        val hosts = ipRange.hosts
        val total = hosts.size
        val foundMap = LinkedHashMap<String, MinerDevice>()
        var cycle = 0

        while (isActive) {
            cycle++
            val scanned = AtomicInteger(0)
            // foundMap survives across cycles and entries are never removed, so this starts at the
            // count from earlier cycles rather than zero.
            val foundThisCycle = AtomicInteger(foundMap.size)
            send(ScanEvent.ProgressEv(Progress(cycle, 0, total, foundThisCycle.get(), null)))

            // A buffer of twice the worker count limits how far the producer can run ahead of the
            // probes.
            val channel = Channel<String>(concurrency * 2)
            val workers = List(concurrency) {
                launch(Dispatchers.IO) {
                    for (ip in channel) {
                        if (!isActive) break
                        val f = tryProbeAuto(ip, discoveryPorts, v3InfoPort, v2InfoPort)
                        val done = scanned.incrementAndGet()
                        if (f != null) {
                            var changed = false
                            synchronized(foundMap) {
                                val existing = foundMap[ip]
                                if (existing == null) {
                                    foundMap[ip] = f
                                    changed = true
                                } else if (!(existing.apiVersion >= 3 && f.apiVersion < 3)) {
                                    foundMap[ip] = f
                                    changed = true
                                }
                            }
                            if (changed) {
                                synchronized(foundMap) { foundThisCycle.set(foundMap.size) }
                                send(ScanEvent.FoundEv(Found(f)))
                            }
                        }
                        // Progress is sent every 8 hosts plus once at the last host. For example,
                        // with total 20 it is sent at 8, 16 and 20.
                        if (done % 8 == 0 || done == total) {
                            send(ScanEvent.ProgressEv(Progress(cycle, done, total, foundThisCycle.get(), null)))
                        }
                    }
                }
            }

            launch {
                for (ip in hosts) {
                    if (!isActive) break
                    channel.send(ip)
                }
                // Closing the channel ends the workers' for loops, which lets joinAll return.
                channel.close()
            }

            workers.joinAll()

            // Final progress for this cycle
            send(ScanEvent.ProgressEv(Progress(cycle, total, total, foundThisCycle.get(), null)))

            // Wait before the next cycle
            delay(cycleDelayMs)
        }
    }

    /**
     * Any failure, including refusal, timeout or an unresolvable host, counts as closed.
     */
    private suspend fun fastProbePort(ip: String, port: Int, timeoutMs: Int = 250): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
            }
            true
        }.getOrElse { false }
    }


}
