/*
 * Lists the supported schools, which here is one entry, offers text search over them, and maps a
 * profile to its timetable adapter.
 */
package top.bravebex.campus.school

object SchoolRegistry {
    val cupk = SchoolProfile(
        id = "cupk-undergraduate",
        name = "中国石油大学（北京）克拉玛依校区",
        level = "本科",
        origin = "https://eams.cupk.edu.cn",
        adapterId = ShuweiStudentAdapter.id,
        loginPath = "/student/sso/login?targetUrl=/student/home",
        timetablePath = "/student/for-std/course-table",
        extraTrustedHosts = setOf("cas.cupk.edu.cn"),
        backupLoginPath = "/student/login"
    )
    val schools = listOf(cupk)

    fun search(query: String): List<SchoolProfile> =
        schools.filter { query.isBlank() || "${it.name}${it.id}CUPK 中石大 克校".contains(query.trim(), true) }

    fun adapter(profile: SchoolProfile): TimetableAdapter {
        // An unlisted profile throws IllegalArgumentException, and so does one naming another
        // adapter.
        require(profile in schools) { "学校尚未适配" }
        require(profile.adapterId == ShuweiStudentAdapter.id)
        return ShuweiStudentAdapter
    }
}
