package top.bravebex.campus.net

import kotlinx.serialization.Serializable

/** List of feedback items; empty when the field is absent. */
@Serializable
data class MyFeedbackRes(val items: List<FeedbackItem> = emptyList())
