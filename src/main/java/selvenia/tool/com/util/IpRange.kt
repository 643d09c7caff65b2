/*
 * Turns an IPv4 address and prefix length into the list of usable host addresses as dotted
 * strings.
 */
package selvenia.tool.com.util

import java.net.Inet4Address

/**
 * The host addresses to scan, in ascending order.
 */
class IpRange(val hosts: List<String>) {
    companion object {
        /**
         * The hosts of the IPv4 network that address belongs to, network and broadcast addresses
         * left out. For example 192.168.1.20/24 gives 192.168.1.1 to 192.168.1.254.
         */
        fun of(address: Inet4Address, prefixLength: Int): IpRange {
            // Packs the four bytes into one number. and 0xFF undoes Kotlin's signed bytes, so the
            // byte -64 counts as 192.
            val ip = address.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
            val size = 1L shl (32 - prefixLength)
            val network = ip and (size - 1).inv()
            // A /31 or /32 gives an empty list, because network + size - 1 is then not above
            // network + 1.
            val hosts = (network + 1 until network + size - 1).map { n ->
                listOf(24, 16, 8, 0).joinToString(".") { ((n shr it) and 0xFF).toString() }
            }
            return IpRange(hosts)
        }
    }
}
