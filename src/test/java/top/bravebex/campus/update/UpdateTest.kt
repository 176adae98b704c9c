/*
 * Checks the update path against the local server. The shell's check finds and downloads a newer
 * version and stores its hint. UpdateDownloader resumes a broken transfer and refuses a wrong
 * size. NoticeRepo hands out a notice only until it is marked seen. The download tests wrap
 * RealRangedFetcher in RangedFetcher lambdas that record each call and can break the stream.
 */
package top.bravebex.campus.update

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.bravebex.campus.CampusApplication
import top.bravebex.campus.net.LocalServer
import top.bravebex.campus.net.Net
import top.bravebex.campus.notice.NoticeRepo
import top.bravebex.campus.ui.campusShellCheckUpdate
import top.bravebex.campus.ui.fetchOutcome
import top.bravebex.campus.ui.update.UpdateUi

/** The update check, the resumable download and the server notice, against the stub. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = ApplicationProvider.getApplicationContext<CampusApplication>()

    @Before fun server() {
        LocalServer.base
    }

    /**
     * Asks as installed code 167; the cast fails unless the server offers something newer.
     */
    private fun manifest() = (fetchOutcome(Net.dial, 167, app) as CheckOutcome.Available).m

    @Test fun checkFindsTheNewVersionAndStoresItsHint() {
        val update = mutableStateOf<UpdateUi>(UpdateUi.Idle)
        val hint = mutableStateOf<String?>(null)
        runBlocking { campusShellCheckUpdate(app, this, update, hint, 167, "3.4.48", Net.dial, true) }
        assertEquals("新版本 3.4.49 已下载", hint.value)
        assertTrue(update.value is UpdateUi.Ready)
        val stored = UpdateLogic.availableHint(167, "3.4.48", UpdatePrefs.availableCode(app), UpdatePrefs.availableName(app))
        assertEquals("有新版本 3.4.49（当前 3.4.48）", stored)
    }

    @Test fun aBrokenDownloadResumesFromItsOffset() {
        val m = manifest()
        val real = RealRangedFetcher(Net.dial)
        val calls = mutableListOf<Pair<Long, String?>>()
        var got = 0L
        var cut = -1L
        // On the first call, once more than 100,000 bytes have reached the file, records that
        // count in cut and throws, so the retry should start at cut.
        val breaking = RangedFetcher { url, offset, ifRange, decide ->
            calls += offset to ifRange
            real.fetch(url, offset, ifRange) { head ->
                decide(head)?.let { sink ->
                    { b: ByteArray, n: Int ->
                        if (calls.size == 1 && got > 100_000) { cut = got; throw IOException("断线") }
                        sink(b, n)
                        got += n
                    }
                }
            }
        }
        // sleep = {} removes the pause between attempts.
        val f = UpdateDownloader(app, breaking, sleep = {}).download(m) {}
        assertEquals(listOf(0L, cut), calls.map { it.first })
        // The resumed request carries an ifRange value.
        assertNotNull(calls[1].second)
        assertEquals(m.size, f.length())
        // The hex SHA-256 of the finished file must match the manifest.
        val sha = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(m.sha256, sha)
    }

    @Test fun aSizeMismatchIsRefused() {
        val m = manifest()
        var calls = 0
        val counting = RangedFetcher { url, offset, ifRange, decide -> calls++; RealRangedFetcher(Net.dial).fetch(url, offset, ifRange, decide) }
        val d = UpdateDownloader(app, counting, sleep = {})
        // Expecting one byte more than the server sends makes the download fail with SizeMismatch.
        assertThrows(SizeMismatch::class.java) { d.download(m.copy(size = m.size + 1)) {} }
        // Only one call is made: a size mismatch is not retried, and the partial file is gone.
        assertEquals(1, calls)
        assertFalse(d.store.exists())
    }

    @Test fun theFirstUnseenNoticeIsReturnedOnce() {
        val n = NoticeRepo.firstUnseen(app)
        assertEquals("新版本 3.4.49", n?.title)
        // markSeen makes the same notice stop being returned.
        NoticeRepo.markSeen(app, n!!.id)
        assertEquals(null, NoticeRepo.firstUnseen(app))
    }
}
