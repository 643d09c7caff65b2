/*
 * Resolves dotted key paths in a parsed JSON object and renders the result as text, with a dash
 * when nothing was found.
 */
package selvenia.tool.com.whatsv3.schema

import org.json.JSONArray
import org.json.JSONObject

object JsonPathReader {
    fun read(root: JSONObject, path: String): Any? {
        var current: Any? = root
        for (part in path.split(".")) {
            // A step that reaches a non-object, such as an array or string, ends the walk with
            // null.
            if (current !is JSONObject) return null
            current = current.opt(part)
            if (current == JSONObject.NULL) return null
        }
        return current
    }

    fun toDisplay(value: Any?): String {
        return when (value) {
            null -> "-"
            is JSONArray -> value.toString()
            is JSONObject -> value.toString()
            else -> value.toString()
        }
    }
}
