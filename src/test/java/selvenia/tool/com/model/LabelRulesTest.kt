/*
 * Unit tests of the labelling rules. SelveniaErrorCatalog turns an error code into a display line
 * in the chosen language. JsonPathReader reads schema fields from a V3 reply by their JSON paths.
 * The schema cases cover nested objects, hyphenated keys, a JSON null, a missing key, and an array
 * shown as compact JSON.
 */
package selvenia.tool.com.model

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import selvenia.tool.com.data.AppLanguage
import selvenia.tool.com.whatsv3.schema.JsonPathReader
import selvenia.tool.com.whatsv3.schema.SelveNiaSchemas

@RunWith(AndroidJUnit4::class)
class LabelRulesTest {
    @Test
    fun errorLabelsFollowTheLanguage() {
        // Codes are trimmed before lookup. An unknown code such as 9999 keeps only the prefix and
        // the number, a blank code shows "-", and a code such as 0X0001 is matched as written.
        assertEquals("کد 110 - خطای تشخیص سرعت فن ورودی", SelveniaErrorCatalog.label(" 110 ", AppLanguage.FA))
        assertEquals("کد 9999", SelveniaErrorCatalog.label("9999", AppLanguage.FA))
        assertEquals("Code 2340 - Hashrate error", SelveniaErrorCatalog.label("2340", AppLanguage.EN))
        assertEquals("Code 610 - Temperature error", SelveniaErrorCatalog.label("610", AppLanguage.EN))
        assertEquals("Code 0X0001 - Power supply error", SelveniaErrorCatalog.label("0X0001", AppLanguage.EN))
        assertEquals("Code 701 - Miner error", SelveniaErrorCatalog.label("701", AppLanguage.EN))
        assertEquals("-", SelveniaErrorCatalog.label(" ", AppLanguage.EN))
    }

    @Test
    fun schemaPathsReadNestedHyphenatedMissingAndNullValues() {
        val fields = (SelveNiaSchemas.DEVICE_INFO_FIELDS + SelveNiaSchemas.MINER_STATUS_SUMMARY_FIELDS).associate { it.id to it.jsonPath }
        val reply = JSONObject("""{"msg":{"network":{"ip":"10.0.0.5"},"miner":{"hash-board":"HB-3"},"power":{"pin":null},"summary":{"board-temperature":[60,61]}}}""")
        assertEquals("10.0.0.5", JsonPathReader.read(reply, fields.getValue("net_ip")))
        assertEquals("HB-3", JsonPathReader.read(reply, fields.getValue("miner_board")))
        // A JSON null reads as null, like the missing sys_fw path; toDisplay turns an absent value
        // such as p_vin into "-".
        assertNull(JsonPathReader.read(reply, fields.getValue("p_pin")))
        assertNull(JsonPathReader.read(reply, fields.getValue("sys_fw")))
        assertEquals("-", JsonPathReader.toDisplay(JsonPathReader.read(reply, fields.getValue("p_vin"))))
        assertEquals("[60,61]", JsonPathReader.toDisplay(JsonPathReader.read(reply, fields.getValue("s_board_temp"))))
    }
}
