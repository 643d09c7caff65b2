/*
 * Builds the JSON request strings the device protocol expects: plain ones, ones carrying a short
 * token, and ones whose param is AES-encrypted. A salt must be stored through setSalt before any
 * token or encrypted request is built. generateToken and encryptParam hash the same command,
 * password, salt and timestamp string, so one request's token and cipher key depend on the same
 * inputs. The returned strings go to the transport unchanged.
 */
package selvenia.tool.com.whatsv3

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** ===========================================
 *  API helper: hashing, encryption, formatting
 *  =========================================== */
class SelveniaAPIv3(
    private val account: String,
    private val password: String
) {

    /**
     * Null until setSalt is called; the token and encryption helpers throw IllegalStateException
     * while it is null.
     */
    private var salt: String? = null

    fun setSalt(salt: String) {
        // A blank salt fails here with IllegalArgumentException, so the field is only ever null or
        // non-blank.
        require(salt.isNotBlank()) { "salt should not be empty" }
        this.salt = salt
    }

    private fun sha256(data: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data.toByteArray(Charsets.UTF_8))

    private fun generateToken(command: String, ts: Long): String {
        val saltNN = salt ?: throw IllegalStateException("salt not set")
        val digest = sha256("$command$password$saltNN$ts")
        val b64 = Base64.encodeToString(digest, Base64.NO_WRAP)
        // A SHA-256 digest is 32 bytes, which Base64 without wrapping renders as 44 characters;
        // only the first 8 are sent as the token.
        return b64.take(8)
    }

    /**
     * JSON text of a parameter.
     * - String -> JSON-quoted string
     * - null -> "null"
     * - JSONObject -> compact JSON
     */
    private fun toJsonString(param: Any?): String {
        return when (param) {
            null -> "null"
            is String -> JSONObject.quote(param)
            is JSONObject -> param.toString()
            else -> {
                // Numbers, booleans and anything else use their own string form
                param.toString()
            }
        }
    }

    /** base64( AES-ECB(PKCS5)(json(param)) with key = sha256(cmd+pw+salt+ts) ) */
    private fun encryptParam(param: Any?, command: String, ts: Long): String {
        val saltNN = salt ?: throw IllegalStateException("salt not set")
        // A String param is JSON-quoted here, so the pool and password builders, which already
        // pass JSON text, have that text encrypted as one quoted JSON string.
        val paramStr = toJsonString(param)
        // Hashing the token's input string yields 32 bytes, so SecretKeySpec gets a 256-bit AES
        // key; a different command or timestamp gives a different key.
        val key = sha256("$command$password$saltNN$ts")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val enc = cipher.doFinal(paramStr.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(enc, Base64.NO_WRAP)
    }

    /** Plain, unauthenticated request (ts/token/account omitted). */
    fun getRequestCmd(cmd: String, param: Any? = null): String {
        val req = JSONObject().apply {
            put("cmd", cmd)
            // A null param becomes JSONObject.NULL so the output keeps "param":null; org.json's
            // put with a plain null would drop the key.
            put("param", param ?: JSONObject.NULL)
        }
        return req.toString()
    }

    /** Authenticated request with a salt-derived token. */
    fun setRequestCmd(
        cmd: String,
        param: Any? = null,
        nowEpochSec: Long = System.currentTimeMillis() / 1000
    ): String {
        // Throws IllegalStateException before any JSON is built when no salt has been set.
        val token = generateToken(cmd, nowEpochSec)
        val req = JSONObject().apply {
            put("cmd", cmd)
            put("param", param ?: JSONObject.NULL)
            put("ts", nowEpochSec)
            put("token", token)
            put("account", account)
        }
        return req.toString()
    }

    /** Build encrypted set.miner.pools with a param string (array of 3 pools). */
    fun setMinerPools(
        poolUrl1: String, worker1: String, passwd1: String,
        poolUrl2: String, worker2: String, passwd2: String,
        poolUrl3: String, worker3: String, passwd3: String,
        nowEpochSec: Long = System.currentTimeMillis() / 1000
    ): String {
        val cmdName = "set.miner.pools"
        // The same nowEpochSec feeds the token, the encryption key and the ts field, so all three
        // agree.
        val token = generateToken(cmdName, nowEpochSec)

        // The param is a string that itself contains JSON; each value is quoted as a JSON string
        val paramObj = """
            [
              {"pool":${toJsonString(poolUrl1)},"worker":${toJsonString(worker1)},"passwd":${toJsonString(passwd1)}},
              {"pool":${toJsonString(poolUrl2)},"worker":${toJsonString(worker2)},"passwd":${toJsonString(passwd2)}},
              {"pool":${toJsonString(poolUrl3)},"worker":${toJsonString(worker3)},"passwd":${toJsonString(passwd3)}}
            ]
        """.trimIndent()

        val enc = encryptParam(paramObj, cmdName, nowEpochSec)
        val cmd = JSONObject().apply {
            put("cmd", cmdName)
            put("ts", nowEpochSec)
            put("token", token)
            put("account", account)
            put("param", enc)
        }
        return cmd.toString()
    }

    /** Build encrypted set.user.change_passwd. */
    fun setUserPasswd(
        username: String,
        oldPasswd: String,
        newPasswd: String,
        nowEpochSec: Long = System.currentTimeMillis() / 1000
    ): String {
        val cmdName = "set.user.change_passwd"
        val token = generateToken(cmdName, nowEpochSec)
        // Keys go out in the order account, new, old; toJsonString escapes quotes and backslashes
        // inside the values.
        val param = """{"account":${toJsonString(username)},"new":${toJsonString(newPasswd)},"old":${toJsonString(oldPasswd)}}"""
        val enc = encryptParam(param, cmdName, nowEpochSec)
        val cmd = JSONObject().apply {
            put("cmd", cmdName)
            put("ts", nowEpochSec)
            put("token", token)
            put("account", account)
            put("param", enc)
        }
        return cmd.toString()
    }
}
