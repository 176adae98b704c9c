package top.bravebex.campus.school

import campus.AndroidKeyStoreStub
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.local.EamsLocalImport

@RunWith(RobolectricTestRunner::class)
class SchoolImportTest {
    private lateinit var app: CampusApplication

    @Before fun open() {
        app = ApplicationProvider.getApplicationContext()
        // Waits for start-up seeding, so the counts below see only the test's own writes.
        runBlocking { app.seedJob?.join() }
    }

    @Test fun printDataLandsItsCoursesAndSlots() = runBlocking {
        val raw = """{"studentTableVms":[{"name":"x","activities":[
            {"courseName":"数据结构","teachers":["赵老师"],"weekday":1,"startUnit":1,"endUnit":2,"weekIndexes":[1,2,3],"room":"A1","lessonRemark":"dropped"},
            {"courseName":"数据结构","teachers":["赵老师"],"weekday":3,"startUnit":3,"endUnit":4,"weekIndexes":[1,2,3],"room":"A1"},
            {"courseName":"","weekday":2,"startUnit":1}]}]}"""
        // The pair is the stored result and the cleaned text that was actually imported.
        val (result, cleaned) = EamsLocalImport.importRaw(app.db, SchoolRegistry.cupk, raw, keepManual = true)
        // Two 数据结构 entries make one course with two slots; the entry with a blank courseName is
        // dropped.
        assertEquals(mapOf("courses" to 1, "slots" to 2), result.counts)
        // Fields such as lessonRemark are stripped from the cleaned text.
        assertFalse(cleaned.contains("lessonRemark"))
        assertEquals(listOf("数据结构"), app.db.dao().coursesOnce().map { it.name })
        assertEquals(2, app.db.dao().slotsOnce().size)
        // A page with no activities leaves the timetable as it was.
        val e = runCatching { EamsLocalImport.importRaw(app.db, SchoolRegistry.cupk, """{"studentTableVms":[]}""", true) }.exceptionOrNull()
        assertEquals("未读到课表活动，原课表未改变", e?.message)
        // Still the two slots from the first import.
        assertEquals(2, app.db.dao().slotsOnce().size)
    }

    /** Runs [block] off the main thread while the main looper keeps turning (the code hops to Main). */
    private fun <T> offMain(block: suspend () -> T): T {
        // On the IO thread the block is free to hop to Main; meanwhile this thread, the main
        // looper's own, advances the looper in 10 ms steps so those hops run, where a plain await
        // would wait forever.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The job has finished, so await returns at once with its value or rethrows its failure.
        return runBlocking { job.await() }
    }

    @Test fun receivedTimetableNeedsExactTimes() {
        // "8:00" lacks the leading zero, which counts as an inexact time, so nothing is saved.
        val bad = offMain { EamsLocalImport.receiveTimetable(app, app.db, """[{"courseName":"英语","weekday":2,"startTime":"8:00","endTime":"09:40"}]""") }
        assertEquals("已识别课程，但缺少学校精确作息时间；尚未保存，原课表未改变", bad)
        // The same entry with "08:00" is saved.
        val ok = offMain { EamsLocalImport.receiveTimetable(app, app.db, """[{"courseName":"英语","weekday":2,"startTime":"08:00","endTime":"09:40"}]""") }
        assertEquals("已保存 1 门课。请核对周次、时间和地点。", ok)
    }

    @Test fun profileAllowsOnlyTheSchoolsHttpsHosts() {
        val p = SchoolRegistry.cupk
        assertTrue(p.allows("https://eams.cupk.edu.cn/student/home"))
        // Host case does not matter.
        assertTrue(p.allows("https://CAS.cupk.edu.cn/login"))
        // Any host outside the school's is refused.
        assertFalse(p.allows("https://evil.example/student/home"))
        // Plain http is refused even for the school's own host.
        assertFalse(p.allows("http://eams.cupk.edu.cn/student/home"))
        // A URL with user info or a non-default port is refused.
        assertFalse(p.allows("https://user@eams.cupk.edu.cn/"))
        assertFalse(p.allows("https://eams.cupk.edu.cn:8443/"))
    }

    @Test fun credentialVaultKeepsAndClearsAnAccount() {
        AndroidKeyStoreStub.install()
        assertTrue(CredentialVault.save(app, "2023001", "p@ss"))
        assertTrue(CredentialVault.has(app))
        assertEquals("2023001" to "p@ss", CredentialVault.read(app))
        CredentialVault.clear(app)
        assertFalse(CredentialVault.has(app))
        assertNull(CredentialVault.read(app))
    }
}
