package top.bravebex.campus.school

import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class EamsRecords(
    val exams: List<ExamEntry> = emptyList(),
    val grades: List<GradeEntry> = emptyList(),
) {
    val isEmpty: Boolean get() = exams.isEmpty() && grades.isEmpty()

    val averagePoint: Double?
        get() {
            // Missing or non-numeric points are skipped, and credits are not weighted: 4.0 and 3.0
            // average to 3.5.
            val points = grades.mapNotNull { it.point?.toDoubleOrNull() }
            // Null, not NaN, when nothing parses.
            return if (points.isEmpty()) null else points.average()
        }

    val totalCredits: Double
        get() = grades.mapNotNull { it.credits?.toDoubleOrNull() }.sum()

    // Earliest dated exam that falls on or after the given day.
    fun nextExam(today: LocalDate): ExamEntry? =
        exams.filter { it.date != null && !it.date.isBefore(today) }.minByOrNull { it.date!! }
}
