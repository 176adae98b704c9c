package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/** 入班进度：state 为 none / pending / ready / failed；stage 是当前阶段的一句话。 */
@Serializable
data class OnboardState(
    val state: String = "none",
    val stage: String = "",
    val message: String = "",
    val steps: List<OnboardStep> = emptyList(),
)
