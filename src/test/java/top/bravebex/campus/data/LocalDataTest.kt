package top.bravebex.campus.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.EamsLocalImport
import top.bravebex.campus.data.local.Meta
import top.bravebex.campus.data.local.PlanEvent
import top.bravebex.campus.data.local.SelfStudy
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.domain.META_SEMESTER_START
import top.bravebex.campus.domain.activitiesFrom
import top.bravebex.campus.domain.classDays
import top.bravebex.campus.domain.loadToday
import top.bravebex.campus.domain.slotsInWeek
import top.bravebex.campus.domain.slotsStartingAt
import top.bravebex.campus.domain.spanUnits
import top.bravebex.campus.domain.unitRange
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private lateinit var db: CampusDb

    @Before fun open() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<CampusApplication>()
        app.seedJob?.join()
        db = app.db
    }

    @Test fun agendaWritesShowInReadsAndFlows() = runBlocking {
        val dao = db.dao()
        val seen = mutableListOf<List<PlanEvent>>()
        val job = launch(Dispatchers.IO) { dao.plansOn("2026-12-16").collect { seen += it } }
        withTimeout(5_000) { while (seen.isEmpty()) yield() }
        dao.putPlan(PlanEvent(day = "2026-12-16", start = "09:00", title = "复习"))
        dao.putPlan(PlanEvent(day = "2026-12-17", start = "10:00", title = "交作业"))
        withTimeout(5_000) { while (seen.last().isEmpty()) yield() }
        job.cancel()
        val e = seen.last().single()
        assertEquals("复习", e.title)
        dao.setPlanDone(e.id, 1)
        assertEquals(1, dao.plansOnce("2026-12-16").single().done)
        dao.putPlan(e.copy(title = "复习高数"))
        assertEquals(listOf("复习高数", "交作业"), dao.allPlans().first().map { it.title })
        dao.deletePlan(e.id)
        assertTrue(dao.plansOnce("2026-12-16").isEmpty())
    }

    @Test fun todayListsThatDaysClassesWithStatusAndWeek() = runBlocking {
        Seed(
            courses = listOf(Course(1, "高等数学", "王老师"), Course(2, "大学物理", "李老师")),
            slots = listOf(
                Slot(course_id = 2, day = 3, start_node = 3, end_node = 4, weeks = setOf(3), room = "B201"),
                Slot(course_id = 1, day = 3, start_node = 1, end_node = 2, weeks = setOf(3), room = "A101"),
                Slot(course_id = 1, day = 3, start_node = 5, end_node = 6, weeks = setOf(4), room = "A101"),
                Slot(course_id = 2, day = 4, start_node = 1, end_node = 2, weeks = setOf(3)),
            ),
            selfstudy = listOf(SelfStudy(0, 3, "晚自习", "19:00", "21:00", "图书馆")),
        ).writeTo(db)
        db.dao().metaPut(Meta(META_SEMESTER_START, "2026-12-02"))
        // Wednesday of week 3, during the second class.
        val v = loadToday(db, LocalDateTime.of(2026, 12, 16, 10, 30))
        assertEquals(3, v.weekNo)
        assertEquals("周三", v.weekdayCn)
        assertEquals(listOf("高等数学" to "done", "大学物理" to "now"), v.classes.map { it.name to it.status })
        assertEquals("1-2节 · 08:00-09:40", v.classes.first().timeText)
        assertEquals(listOf("晚自习" to "todo"), v.selfstudy.map { it.kind to it.status })
        // Before the semester starts the week is unknown and the weekday's classes all show.
        assertEquals(0, loadToday(db, LocalDateTime.of(2026, 11, 25, 7, 0)).weekNo)
    }

    @Test fun weekGridHelpers() {
        val slots = listOf(
            Slot(1, 1, day = 2, start_node = 3, end_node = 5, weeks = setOf(1, 2)),
            Slot(2, 1, day = 6, start_node = 9, end_node = 8, weeks = setOf(2)),
        )
        assertEquals(3..9, unitRange(slots))
        assertEquals(listOf(2, 6), classDays(slots))
        assertEquals(listOf(1), slotsInWeek(slots, 1).map { it.id })
        assertEquals(listOf(1), slotsStartingAt(slots, 2, 3).map { it.id })
        assertEquals(3, spanUnits(slots[0]))
        assertEquals(1, spanUnits(slots[1]))
    }

    @Test fun libraryDeduplicatesByUrlAndUnpicks() = runBlocking {
        val a = Library.LibPick(url = "https://a.example/1", title = "极限")
        assertEquals(1, Library.add(db, listOf(a)))
        assertEquals(1, Library.add(db, listOf(a, Library.LibPick(url = "https://a.example/2", title = "导数"))))
        assertEquals(setOf("https://a.example/1", "https://a.example/2"), Library.pickedUrls(Library.picks(db)))
        assertEquals(1, Library.unpick(db, setOf("https://a.example/1", "https://none.example")))
        assertEquals(listOf("导数"), Library.picks(db).map { it.title })
    }

    @Test fun importKeepsOrReplacesManualCourses() = runBlocking {
        val manual = Course(7, "手动课", source = "manual")
        Seed(listOf(manual), listOf(Slot(course_id = 7, day = 1, start_node = 1, end_node = 2, weeks = setOf(1)))).writeTo(db)
        val json = """{"studentTableVms":[{"activities":[
            {"courseName":"线性代数","teachers":["张三"],"weekday":2,"startUnit":1,"endUnit":2,"weekIndexes":[1,2],"room":"C3","credits":3,"courseType":"必修"},
            {"courseName":"线性代数","teachers":["张三"],"weekday":4,"startTime":"10:00","endTime":"11:40","weekIndexes":[1]},
            {"courseName":"体育","weekday":9,"startUnit":1}]}]}"""
        val activities = activitiesFrom(json).toString()
        val kept = EamsLocalImport.import(db, activities, keepManual = true)
        assertEquals(mapOf("courses" to 1, "slots" to 2), kept.counts)
        val courses = db.dao().coursesOnce()
        assertEquals(listOf("手动课", "线性代数"), courses.map { it.name })
        assertEquals(3.0, courses[1].credits, 0.0)
        assertEquals(setOf(3 to 4), db.dao().slotsOnce().filter { it.day == 4 }.map { it.start_node to it.end_node }.toSet())
        EamsLocalImport.import(db, activities, keepManual = false)
        assertEquals(listOf("线性代数"), db.dao().coursesOnce().map { it.name })
        // Nothing importable leaves the timetable as it was.
        assertFalse(EamsLocalImport.import(db, "[]", keepManual = false).imported)
        assertEquals(1, db.dao().coursesOnce().size)
        assertNull(activitiesFrom("<html>login</html>"))
    }
}
