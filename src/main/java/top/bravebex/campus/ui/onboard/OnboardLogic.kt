package top.bravebex.campus.ui.onboard

import top.bravebex.campus.net.OnboardState

/** 入班等待页的文案与节奏（纯逻辑）。state：none / pending / ready / failed。 */
object OnboardLogic {
    /** 等这么久还没好，就提示「慢了一点」并给出跳过。第一次一般 1~2 分钟。 */
    const val SLOW_SECS = 120

    fun headline(st: OnboardState): String = when (st.state) {
        "ready" -> "准备好了"
        "failed" -> "这次没成功"
        else -> "正在为你准备课表和计划"
    }

    fun explain(st: OnboardState): String = when (st.state) {
        "failed" -> st.message.ifBlank { "服务端处理时出了问题。" } + "\n可以点「重试」，或者先用模板进去看看。"
        else -> listOf("当前：${st.stage.ifBlank { "排队中" }}", st.message).filter { it.isNotBlank() }.joinToString("\n")
    }

    /** (标题, 状态)，状态为 done / doing / fail / wait。 */
    fun steps(st: OnboardState): List<Pair<String, String>> = st.steps.map { it.label.ifBlank { it.k } to it.state }

    fun percentText(st: OnboardState): String {
        if (st.state == "ready") return "100%"
        if (st.steps.isEmpty()) return "0%"
        return "${st.steps.count { it.state == "done" } * 100 / st.steps.size}%"
    }

    /** 失败时给出重试和跳过。 */
    fun showSkip(st: OnboardState): Boolean = st.state == "failed"

    fun showSlowHint(secs: Int): Boolean = secs >= SLOW_SECS

    /** 就绪，停止轮询。 */
    fun settled(st: OnboardState): Boolean = st.state == "ready"

    /** 前两分钟每 2 秒问一次，之后放慢到 5 秒。 */
    fun pollMs(secs: Int): Long = if (secs < SLOW_SECS) 2_000L else 5_000L
}
