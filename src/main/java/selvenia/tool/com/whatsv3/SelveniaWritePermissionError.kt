/*
 * Subtype of SelveniaAPIError that adds nothing beyond its message.
 */
package selvenia.tool.com.whatsv3

class SelveniaWritePermissionError(message: String) : SelveniaAPIError(message)
