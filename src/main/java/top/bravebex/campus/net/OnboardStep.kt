package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/** 接入流程的一步 */
@Serializable
data class OnboardStep(
    val k: String = "",
    val label: String = "",
    val state: String = "wait",
    val at: String = ""
)
