/*
 * A data class of eight values, compared field by field.
 */
package top.bravebex.campus.widget

internal data class Entry(val startMin: Int, val endMin: Int, val time: String, val name: String,
                         val place: String, val kind: String, val status: String, val order: Int)
