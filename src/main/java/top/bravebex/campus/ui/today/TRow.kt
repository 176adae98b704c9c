/*
 * Immutable row model for the today list; a null taskId means no task.
 */
package top.bravebex.campus.ui.today

internal data class TRow(
    val time: String,
    val title: String,
    val sub: String,
    val status: String,
    val isClass: Boolean,
    /** 关联任务的 id，可为 null。 */
    val taskId: Int? = null,
)
