package selvenia.tool.com.whatsv3

/** =======================
 *  Errors
 *  ======================= */
open class SelveniaAPIError(message: String) : Exception(message)
