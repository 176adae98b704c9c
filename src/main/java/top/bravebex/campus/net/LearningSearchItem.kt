/*
 * Holds one serializable search result: only title and url are required, while snippet and source
 * default to empty, kind to "document", and signals to an empty list.
 */
package top.bravebex.campus.net

import kotlinx.serialization.Serializable

@Serializable
            data class LearningSearchItem(
                val title: String,
                val url: String,
                val snippet: String = "",
                val source: String = "",
                val kind: String = "document",
                val signals: List<String> = emptyList(),
            )
