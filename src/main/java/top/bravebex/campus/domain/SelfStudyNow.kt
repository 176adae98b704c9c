/*
 * Holds one self-study session: kind, start and end text, optional place and status.
 */
package top.bravebex.campus.domain

data class SelfStudyNow(
    val kind: String,
    val start: String,
    val end: String,
    val place: String?,
    val status: String,
)
