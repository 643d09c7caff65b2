/*
 * Describes one display field: its JSON path, label, group, unit and optional formatter.
 */
package selvenia.tool.com.whatsv3.schema

data class JsonFieldSpec(
    val id: String,
    val title: String,
    val jsonPath: String,
    val group: String,
    val unit: String? = null,
    val enabled: Boolean = true,
    val formatter: ((Any?) -> String)? = null
)
