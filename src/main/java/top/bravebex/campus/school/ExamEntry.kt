package top.bravebex.campus.school

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every field defaults to null, so records missing any key still deserialize.
 */
@Serializable
data class ExamEntry(
    val name: String? = null,
    val time: String? = null,
    val room: String? = null,
    val type: String? = null,
    val status: String? = null,
) {
    @Transient val date: LocalDate? = parseDate(time)

    /** Days from [today] until the exam date, or null when the time can't be parsed. */
    fun daysFrom(today: LocalDate): Long? = date?.let { ChronoUnit.DAYS.between(today, it) }
}
