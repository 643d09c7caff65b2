/*
 * A content-type function that returns null for every item passed in.
 */
package selvenia.tool.com.ui.screens

private class NullItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
