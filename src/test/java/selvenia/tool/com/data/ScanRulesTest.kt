/*
 * Unit tests of the scan rules. A V2 reply's hashrate is converted from the unit its key names.
 * The LuCI status page and the V3 API of the StandIns miners give device readings. Two answers
 * from one IP merge into one device. A subnet's host list leaves out the network and broadcast
 * addresses. The V2 cases use a throwaway loopback peer, so that each case can serve its own
 * summary row.
 */
package selvenia.tool.com.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import selvenia.tool.com.model.MinerDevice
import selvenia.tool.com.model.MinerError
import selvenia.tool.com.util.IpRange
import stubs.StandIns

@RunWith(AndroidJUnit4::class)
class ScanRulesTest {
    // A V2 peer on a free loopback port that answers every command with this summary row (or this reply).
    private fun v2Peer(summary: JSONObject, reply: String = JSONObject().put("SUMMARY", JSONArray().put(summary)).toString() + "\u0000"): Int {
        // Port 0 lets the system choose a free port. The accept loop runs on a daemon thread so it
        // cannot keep the JVM alive; every connection gets one read and the same reply.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) server.accept().use { socket ->
                runCatching { socket.getInputStream().read(ByteArray(1024)); socket.getOutputStream().write(reply.toByteArray()) }
            }
        }
        return server.localPort
    }

    @Test
    fun v2HashrateIsReadInTheUnitItsKeyNames() {
        // Worked units: 112.5 TH/s is kept as it is, 900 GH/s becomes 0.9 TH/s, and "MHS av"
        // "800,000" reads as 800000 MH/s, which is 0.8 TH/s, so the comma counts as a thousands
        // separator.
        for ((summary, ths) in listOf(
            JSONObject().put("THS 5s", 112.5) to 112.5,
            JSONObject().put("GHS 5s", 900.0) to 0.9,
            JSONObject().put("MHS av", "800,000") to 0.8
        )) {
            val device = MinerRepository().probeDeviceV2("127.0.0.1", v2Peer(summary.put("Temperature", 70)))!!
            assertEquals(summary.toString(), ths, device.hashrateThs5s!!, 1e-9)
        }
        // A reply that is not JSON gives null instead of a device.
        assertNull(MinerRepository().probeDeviceV2("127.0.0.1", v2Peer(JSONObject(), reply = "Invalid command")))
    }

    @Test
    fun luciStatusPageGivesHashrateTemperaturesAndPower() {
        StandIns.start()
        val device = MinerRepository().probeDeviceLuci("127.0.0.4")!!
        assertEquals(1, device.apiVersion)
        assertEquals(88.7, device.hashrateThs5s!!, 1e-9)
        assertEquals(listOf(69.5, 70.5, 71.5), device.boardTempsC)
        assertEquals(70.5, device.tempC!!, 1e-9)
        assertEquals(3050, device.powerW)
    }

    @Test
    fun v3WithAWrongPasswordFindsNothing() {
        StandIns.start()
        // The miner checks a token derived from the password, so a wrong password gives no device,
        // while the default repository reads the worker name.
        assertNull(MinerRepository(password = "wrong").probeDeviceV3("127.0.0.2"))
        assertEquals("farm.v3miner", MinerRepository().probeDeviceV3("127.0.0.2")!!.workerName)
    }

    @Test
    fun twoAnswersFromOneIpMergeIntoTheRicherOne() {
        val fan = MinerError("V3", "110", "Fan", "error")
        val v3 = MinerDevice("10.0.0.5", 4433, 3, workerName = "w1", hashrateThs5s = 100.0, tempC = 60.0, dataSource = "V3", errors = listOf(fan))
        val luci = MinerDevice("10.0.0.5", 443, 1, hashrateThs5s = 90.0, boardTempsC = listOf(59.0), powerW = 3000, dataSource = "LuCI",
            errors = listOf(fan, MinerError("LuCI", null, "Power", "warning")))
        val merged = MinerScanner().mergeFromSameIp(luci, v3)
        // The V3 device wins even though it is passed second. It gains the LuCI-only board
        // temperatures and power, the joined source "V3 + LuCI", and an error list equal to the
        // LuCI list, which already holds the shared fan error only once.
        assertEquals(v3.copy(boardTempsC = listOf(59.0), powerW = 3000, dataSource = "V3 + LuCI", errors = luci.errors), merged)
        // With different IPs, nothing merges: the first argument comes back as the same instance.
        assertSame(v3, MinerScanner().mergeFromSameIp(v3, luci.copy(ip = "10.0.0.6")))
    }

    @Test
    fun ipRangeLeavesOutNetworkAndBroadcast() {
        val hosts = IpRange.of(InetAddress.getByName("192.168.1.20") as Inet4Address, 24).hosts
        // A /24 has 256 addresses; leaving out .0 and .255 leaves 254 hosts. A /30 has four
        // addresses, so two hosts remain.
        assertEquals(254, hosts.size)
        assertEquals(listOf("192.168.1.1", "192.168.1.254"), listOf(hosts.first(), hosts.last()))
        assertEquals(listOf("10.0.0.5", "10.0.0.6"), IpRange.of(InetAddress.getByName("10.0.0.6") as Inet4Address, 30).hosts)
    }
}
