/*
 * Plugs ShuweiExtraction's scripts and EamsClient's print-data path into TimetableAdapter, and
 * turns a raw response into an allowlisted activity list.
 */
package top.bravebex.campus.school

import top.bravebex.campus.domain.activitiesFrom
import top.bravebex.campus.net.EamsClient
import top.bravebex.campus.net.SchoolImportPolicy

object ShuweiStudentAdapter : TimetableAdapter {
    override val id: String = "shuwei-student-print-data"
    override val semesterScript: String get() = ShuweiExtraction.semesterScript
    override fun printDataPath(semesterId: Int): String = EamsClient.printDataPath(semesterId)
    override fun fetchScript(path: String): String = ShuweiExtraction.fetchScript(path)
    override fun normalizedActivities(raw: String): String {
        val extracted = activitiesFrom(raw)
            ?: throw IllegalArgumentException("未读到课表活动，原课表未改变")
        // A result equal to "[]" also throws, so a response with no usable courses fails instead
        // of importing an empty timetable.
        return SchoolImportPolicy.activityAllowlist(extracted.toString())
            .takeIf { it != "[]" }
            ?: throw IllegalArgumentException("未读到有效课程，原课表未改变")
    }
}
