/*
 * Robolectric tests of local data in the application's own database: Library picks, which are
 * deduplicated by URL and can be removed, and the EAMS timetable import, which keeps or replaces
 * manual courses. Each test waits in @Before for the start-up seed job, so seeding cannot
 * interleave with the test's writes.
 */
package top.bravebex.campus.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.library.Library
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.local.Course
import top.bravebex.campus.data.local.EamsLocalImport
import top.bravebex.campus.data.local.Slot
import top.bravebex.campus.data.seed.Seed
import top.bravebex.campus.domain.activitiesFrom

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private lateinit var db: CampusDb

    @Before fun open() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<CampusApplication>()
        // seedJob may be null, and then nothing is awaited.
        app.seedJob?.join()
        db = app.db
    }

    @Test fun libraryDeduplicatesByUrlAndUnpicks() = runBlocking {
        val a = Library.LibPick(url = "https://a.example/1", title = "极限")
        // The returned count is the number of picks newly stored.
        assertEquals(1, Library.add(db, listOf(a)))
        // a is already stored, so only the second URL counts: 1.
        assertEquals(1, Library.add(db, listOf(a, Library.LibPick(url = "https://a.example/2", title = "导数"))))
        assertEquals(setOf("https://a.example/1", "https://a.example/2"), Library.pickedUrls(Library.picks(db)))
        // A URL that was never picked is ignored, and the count is 1.
        assertEquals(1, Library.unpick(db, setOf("https://a.example/1", "https://none.example")))
        assertEquals(listOf("导数"), Library.picks(db).map { it.title })
    }

    @Test fun importKeepsOrReplacesManualCourses() = runBlocking {
        val manual = Course(7, "手动课", source = "manual")
        // A course marked source = "manual" with one slot, so the import's keepManual flag has
        // something to keep or drop.
        Seed(listOf(manual), listOf(Slot(course_id = 7, day = 1, start_node = 1, end_node = 2, weeks = setOf(1)))).writeTo(db)
        val json = """{"studentTableVms":[{"activities":[
            {"courseName":"线性代数","teachers":["张三"],"weekday":2,"startUnit":1,"endUnit":2,"weekIndexes":[1,2],"room":"C3","credits":3,"courseType":"必修"},
            {"courseName":"线性代数","teachers":["张三"],"weekday":4,"startTime":"10:00","endTime":"11:40","weekIndexes":[1]},
            {"courseName":"体育","weekday":9,"startUnit":1}]}]}"""
        // The two 线性代数 entries become one course with two slots; 体育, with weekday 9 and no end
        // unit, is not imported, which gives 1 course and 2 slots.
        val activities = activitiesFrom(json).toString()
        val kept = EamsLocalImport.import(db, activities, keepManual = true)
        assertEquals(mapOf("courses" to 1, "slots" to 2), kept.counts)
        val courses = db.dao().coursesOnce()
        assertEquals(listOf("手动课", "线性代数"), courses.map { it.name })
        assertEquals(3.0, courses[1].credits, 0.0)
        // The entry given only by clock times, 10:00–11:40, lands on nodes 3–4 of the timetable.
        assertEquals(setOf(3 to 4), db.dao().slotsOnce().filter { it.day == 4 }.map { it.start_node to it.end_node }.toSet())
        // Without keepManual, the manual course is replaced along with the rest.
        EamsLocalImport.import(db, activities, keepManual = false)
        assertEquals(listOf("线性代数"), db.dao().coursesOnce().map { it.name })
        // Nothing importable leaves the timetable as it was.
        assertFalse(EamsLocalImport.import(db, "[]", keepManual = false).imported)
        // The failed import left the single 线性代数 course in place.
        assertEquals(1, db.dao().coursesOnce().size)
        // Text that is not activity JSON, such as a login page, gives null.
        assertNull(activitiesFrom("<html>login</html>"))
    }
}
