package selvenia.tool.com.whatsv3

import org.json.JSONObject

/** =====================================
 *  Response model: code/msg are generic
 *  ===================================== */
data class SelveniaResponse(
    val code: Int,
    val whenVal: Int?,
    val msg: Any?,
    val desc: String?,
    val raw: JSONObject
)
