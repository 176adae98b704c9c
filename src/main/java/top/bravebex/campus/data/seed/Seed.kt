/*
 * Holds a whole local timetable snapshot (courses, slots, self-study) and writes it back into the
 * database. writeTo groups slots under their courses by course_id and replaces every source in
 * TIMETABLE_SOURCES. read builds a Seed from the current rows. ensure writes the empty built-in
 * seed once, guarded by the "seeded" meta key.
 */
package top.bravebex.campus.data.seed

import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.Meta
import top.bravebex.campus.data.local.SelfStudy
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.local.TIMETABLE_SOURCES

/** 本机课表：课、上课安排和自习。内置种子是空课表，由导入或手动编辑填充。 */
data class Seed(
    val courses: List<Course> = emptyList(),
    val slots: List<Slot> = emptyList(),
    val selfstudy: List<SelfStudy> = emptyList(),
) {
    /** 整体换掉本机课表和自习。安排按 course_id 跟着各自的课写入。 */
    suspend fun writeTo(db: CampusDb) {
        val dao = db.dao()
        // A slot is written only with the course whose id equals its course_id. A slot whose
        // course_id matches no course here, including null, is left out.
        dao.replaceTimetable(TIMETABLE_SOURCES, courses.map { c -> c to slots.filter { it.course_id == c.id } })
        dao.putSelfStudies(selfstudy)
    }

    companion object {
        val BUILT_IN = Seed()
        private const val META_SEEDED = "seeded"

        suspend fun read(db: CampusDb): Seed {
            val dao = db.dao()
            return Seed(dao.coursesOnce(), dao.slotsOnce(), dao.selfStudies())
        }

        /** 空数据库第一次启动时写入内置种子。 */
        suspend fun ensure(db: CampusDb) {
            val dao = db.dao()
            // Any stored value marks seeding as done. The key is written after writeTo, so a
            // failure between the two steps leads to seeding again on the next start.
            if (dao.metaGet(META_SEEDED) != null) return
            BUILT_IN.writeTo(db)
            dao.metaPut(Meta(META_SEEDED, "1"))
        }
    }
}
