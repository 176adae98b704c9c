/*
 * Contract for one school's timetable source: how to fetch a semester's raw data and normalize it.
 */
package top.bravebex.campus.school

interface TimetableAdapter {
    val id: String
    val semesterScript: String
    fun printDataPath(semesterId: Int): String
    fun fetchScript(path: String): String
    fun normalizedActivities(raw: String): String
}
