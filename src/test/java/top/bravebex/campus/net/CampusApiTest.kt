package top.bravebex.campus.net

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.TokenStore
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CampusApiTest {
    private lateinit var app: CampusApplication
    private lateinit var db: CampusDb
    private val api = CampusApi()

    @Before fun open() = runBlocking {
        LocalServer.base
        app = ApplicationProvider.getApplicationContext()
        app.seedJob?.join()
        db = app.db
    }

    /**
     * Any result other than Ok fails the calling test with a cast error.
     */
    private fun login(user: String) = runBlocking { (api.login(user, "pw") as ApiResult.Ok).value.token }

    @Test fun expiredTokenAndServerDetailBecomeErr() = runBlocking {
        val token = login("expiring")
        // After logout the same token must come back as 401 with the EXPIRED message.
        api.logout(token)
        assertEquals(ApiResult.Err(401, CampusApi.EXPIRED), api.plan(token))
        assertEquals(ApiResult.Err(403, "账号或密码不对"), api.login("expiring", "wrong"))
    }

    /** Uploading with consent and no account makes a guest session, kept encrypted; logging out clears it. */
    @Test fun tokenStoreKeepsAndClearsSession() = runBlocking {
        TokenStore.clear(app)
        val acts = """[{"courseName":"高等数学","weekday":1,"startUnit":1,"endUnit":2,"weekIndexes":[1,2],"studentName":"张三"}]"""
        // The activities pass through the school allowlist before upload, as the app does; with no
        // token stored, the upload itself creates the session.
        assertEquals(ApiResult.Ok("已同步 1 门课到云端"), api.syncTimetable(app, db, SchoolImportPolicy.activityAllowlist(acts)))
        val token = TokenStore.token(app)
        assertNotNull(token)
        val blob = app.getSharedPreferences("session", 0).getString("blob", null)!!
        // The raw token must not appear as plain text in the stored preference blob.
        assertTrue(token!! !in blob)
        assertEquals("高等数学", (api.plan(token) as ApiResult.Ok).value.courses.single().name)
        TokenStore.clear(app)
        assertNull(TokenStore.token(app))
    }

    @Test fun dialDecodesGzipAndResumesRangedStream() {
        val dial = DialTransport()
        val health = dial.call("GET", "${LocalServer.base}/api/health", emptyMap(), null)
        // The response still reports gzip, yet text starts with JSON, so call hands back the
        // decoded body.
        assertEquals("gzip", health.headers["content-encoding"])
        assertTrue(health.text.startsWith("{\"ok\":true"))

        val apk = "${LocalServer.base}/updates/campus-168.apk"
        // The whole file is streamed first, as the reference for the resumed part.
        val whole = ByteArrayOutputStream().also { out -> dial.stream(apk) { b, n, _ -> out.write(b, 0, n) } }.toByteArray()
        // The ETag from HEAD is the validator that the resume sends.
        val etag = dial.call("HEAD", apk, emptyMap(), null).headers["ETag"]
        val rest = ByteArrayOutputStream()
        // Resuming at byte 1000 must give 206, total equal to the whole file's size, and bytes
        // equal to the reference's tail from 1000.
        val head = dial.streamRanged(apk, 1000, etag) { { b, n -> rest.write(b, 0, n) } }
        assertEquals(206, head.code)
        assertEquals(1000L, head.startsAt)
        assertEquals(whole.size.toLong(), head.total)
        assertArrayEquals(whole.copyOfRange(1000, whole.size), rest.toByteArray())
        // A stale validator gets the whole file again from 0.
        assertEquals(0L, dial.streamRanged(apk, 1000, "\"old\"") { null }.startsAt)
    }
}
