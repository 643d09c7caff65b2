/*
 * Declares two fixed field lists for reading device replies. Each entry pairs a stable id and
 * display title with a dotted path, plus a group name and an optional unit. JsonPathReader.read
 * walks that path key by key from the reply root. Every path starts with msg, so a reply lacking
 * that object yields null for every field, which toDisplay turns into a dash. Paths split only on
 * dots, so hyphenated keys such as hash-board stay single keys. No entry sets a formatter.
 */
package selvenia.tool.com.whatsv3.schema

/**
 * Holds the schemas as read-only lists built once, when the object is first accessed. Entries that
 * share a group sit next to each other, so a consumer walking a list in order meets each group as
 * one contiguous run.
 */
object SelveNiaSchemas {

    /**
     * Thirty-four fields read from msg.network, msg.miner, msg.system and msg.power, plus msg.salt
     * and msg.error-code taken directly under msg. For example, net_ip reads msg.network.ip: the
     * walk steps into msg, then network, then takes ip. Salt is the only entry in either list with
     * enabled set to false. err_codes passes true explicitly, which equals the default. The three
     * PCB entries differ only by the trailing digit in their path and title.
     */
    val DEVICE_INFO_FIELDS = listOf(
        JsonFieldSpec("net_ip", "IP", "msg.network.ip", "Network"),
        JsonFieldSpec("net_mac", "MAC", "msg.network.mac", "Network"),
        JsonFieldSpec("net_proto", "IP Mode", "msg.network.proto", "Network"),
        JsonFieldSpec("net_netmask", "Netmask", "msg.network.netmask", "Network"),
        JsonFieldSpec("net_gateway", "Gateway", "msg.network.gateway", "Network"),
        JsonFieldSpec("net_dns", "DNS", "msg.network.dns", "Network"),
        JsonFieldSpec("net_hostname", "Hostname", "msg.network.hostname", "Network"),

        JsonFieldSpec("miner_working", "Working", "msg.miner.working", "Miner"),
        JsonFieldSpec("miner_type", "Model", "msg.miner.type", "Miner"),
        JsonFieldSpec("miner_board", "Hash Board", "msg.miner.hash-board", "Miner"),
        JsonFieldSpec("miner_board_num", "Board Count", "msg.miner.board-num", "Miner"),
        JsonFieldSpec("miner_coin", "Coin", "msg.miner.cointype", "Miner"),
        JsonFieldSpec("miner_pool_strategy", "Pool Strategy", "msg.miner.pool-strategy", "Miner"),
        JsonFieldSpec("miner_fastboot", "Fast Boot", "msg.miner.fast-boot", "Miner"),
        JsonFieldSpec("miner_permission", "Permission", "msg.miner.permission", "Miner"),
        JsonFieldSpec("miner_detect_hash", "Detect Hash Rate", "msg.miner.detect-hash-rate", "Miner", unit = "GH/s*"),

        JsonFieldSpec("miner_pcbsn0", "PCB SN #0", "msg.miner.pcbsn0", "Miner IDs"),
        JsonFieldSpec("miner_pcbsn1", "PCB SN #1", "msg.miner.pcbsn1", "Miner IDs"),
        JsonFieldSpec("miner_pcbsn2", "PCB SN #2", "msg.miner.pcbsn2", "Miner IDs"),

        JsonFieldSpec("sys_api", "API Version", "msg.system.api", "System"),
        JsonFieldSpec("sys_platform", "Platform", "msg.system.platform", "System"),
        JsonFieldSpec("sys_fw", "Firmware", "msg.system.fwversion", "System"),
        JsonFieldSpec("sys_ctrl", "Control Board", "msg.system.control-board-version", "System"),
        JsonFieldSpec("sys_apiswitch", "API Switch", "msg.system.apiswitch", "System"),
        JsonFieldSpec("sys_led", "LED Status", "msg.system.ledstatus", "System"),

        JsonFieldSpec("p_type", "PSU Type", "msg.power.type", "Power"),
        JsonFieldSpec("p_model", "PSU Model", "msg.power.model", "Power"),
        JsonFieldSpec("p_pin", "Power", "msg.power.pin", "Power", unit = "W"),
        JsonFieldSpec("p_vin", "Input Voltage", "msg.power.vin", "Power", unit = "V"),
        JsonFieldSpec("p_iin", "Input Current", "msg.power.iin", "Power", unit = "A"),
        JsonFieldSpec("p_fan", "Fan Speed", "msg.power.fanspeed", "Power", unit = "RPM"),
        JsonFieldSpec("p_temp", "PSU Temp", "msg.power.temp0", "Power", unit = "°C"),

        JsonFieldSpec("salt", "Salt", "msg.salt", "Auth", enabled = false),
        JsonFieldSpec("err_codes", "Error Codes", "msg.error-code", "Errors", enabled = true)
    )

    /**
     * Nineteen fields, all read from msg.summary and spread over seven groups; the Power group
     * name also appears in DEVICE_INFO_FIELDS. The Hashrate entries are labelled TH/s, while
     * detect-hash-rate in the other list is labelled GH/s*, so the two lists report hash values in
     * different units. s_upfreq is the only entry here without a unit.
     */
    val MINER_STATUS_SUMMARY_FIELDS = listOf(
        JsonFieldSpec("s_hash_rt", "Hashrate Realtime", "msg.summary.hash-realtime", "Hashrate", unit = "TH/s"),
        JsonFieldSpec("s_hash_1m", "Hashrate 1m", "msg.summary.hash-1min", "Hashrate", unit = "TH/s"),
        JsonFieldSpec("s_hash_15m", "Hashrate 15m", "msg.summary.hash-15min", "Hashrate", unit = "TH/s"),
        JsonFieldSpec("s_hash_avg", "Hashrate Avg", "msg.summary.hash-average", "Hashrate", unit = "TH/s"),
        JsonFieldSpec("s_factory", "Factory Hash", "msg.summary.factory-hash", "Hashrate", unit = "TH/s"),

        JsonFieldSpec("s_power_rt", "Power Realtime", "msg.summary.power-realtime", "Power", unit = "W"),
        JsonFieldSpec("s_power_5m", "Power 5m", "msg.summary.power-5min", "Power", unit = "W"),
        JsonFieldSpec("s_eff", "Power Rate", "msg.summary.power-rate", "Efficiency", unit = "W/TH"),

        JsonFieldSpec("s_env_temp", "Environment Temp", "msg.summary.environment-temperature", "Temperature", unit = "°C"),
        JsonFieldSpec("s_chip_min", "Chip Temp Min", "msg.summary.chip-temp-min", "Temperature", unit = "°C"),
        JsonFieldSpec("s_chip_avg", "Chip Temp Avg", "msg.summary.chip-temp-avg", "Temperature", unit = "°C"),
        JsonFieldSpec("s_chip_max", "Chip Temp Max", "msg.summary.chip-temp-max", "Temperature", unit = "°C"),
        JsonFieldSpec("s_board_temp", "Board Temps", "msg.summary.board-temperature", "Temperature", unit = "°C"),

        JsonFieldSpec("s_fan_in", "Fan In", "msg.summary.fan-speed-in", "Fans", unit = "%"),
        JsonFieldSpec("s_fan_out", "Fan Out", "msg.summary.fan-speed-out", "Fans", unit = "%"),

        JsonFieldSpec("s_elapsed", "Elapsed", "msg.summary.elapsed", "Runtime", unit = "s"),
        JsonFieldSpec("s_boot", "Bootup Time", "msg.summary.bootup-time", "Runtime", unit = "s"),

        JsonFieldSpec("s_power_limit", "Power Limit", "msg.summary.power-limit", "Limits", unit = "W"),
        JsonFieldSpec("s_upfreq", "Up Freq Finish", "msg.summary.up-freq-finish", "Limits")
    )
}
