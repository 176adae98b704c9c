/*
 * Holds one plan entry: day, start and end text, title, optional note, done flag.
 */
package top.bravebex.campus.domain

data class PlanNow(
    val id: Int,
    val day: String,
    val start: String,
    val end: String,
    val title: String,
    val note: String?,
    val done: Boolean,
)
