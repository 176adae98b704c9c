/*
 * Outcomes of a resume attempt: append at an offset, restart from zero, or reject with a reason.
 */
package top.bravebex.campus.update

sealed class ResumeDecision {
    /** 续写：从 offset 处接着写 */
    data class Append(val offset: Long) : ResumeDecision()

    /** 清掉从头再来 */
    data class Restart(val why: String) : ResumeDecision()

    /** 放弃本次尝试 */
    data class Reject(val why: String) : ResumeDecision()
}
