package top.bravebex.campus.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * 新版本 APK 的下载：断点续传（Range + If-Range，每 [CHECKPOINT_BYTES] 和中断时记下 [PartMeta]），
 * 按 [RetryPolicy] 重试，[StallGuard] 防卡住，下完核对大小和 SHA-256；全程持 [UpdateLease]。
 * 阻塞调用，放到 IO 线程。
 */
class UpdateDownloader(
    private val ctx: Context,
    private val fetcher: RangedFetcher = RealRangedFetcher(),
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    val store: File get() = File(ctx.cacheDir, "update/campus-update.apk")

    /** 下好返回 APK 文件；大小和清单不符（[SizeMismatch]）不重试。 */
    @Throws(IOException::class)
    fun download(m: UpdateManifest, onProgress: (DownloadProgress) -> Unit): File {
        val lease = UpdateLease.tryAcquire(LeaseKind.DOWNLOAD, m.versionName)
            ?: throw IOException("${UpdateLease.holder ?: "更新"} 正在进行")
        try {
            var retry = 0
            while (true) {
                try {
                    attempt(m, retry, onProgress)
                    return store
                } catch (e: SizeMismatch) {
                    discard()
                    throw e
                } catch (e: IOException) {
                    retry++
                    if (!RetryPolicy.shouldRetry(retry)) throw e
                    sleep(RetryPolicy.delayMs(retry))
                }
            }
        } finally {
            lease.release()
        }
    }

    private fun attempt(m: UpdateManifest, retry: Int, onProgress: (DownloadProgress) -> Unit) {
        store.parentFile?.mkdirs()
        // 只续同一个包、且本地文件与记录对得上的进度。
        val saved = UpdatePrefs.part(ctx)?.takeIf { it.url == m.url && it.sha256 == m.sha256 && it.received == store.length() }
        if (saved == null) discard()
        var meta = saved ?: PartMeta(url = m.url, sha256 = m.sha256, total = m.size)
        val offset = meta.received
        val guard = StallGuard(STALL_LIMIT_MS, clock)
        var restart: String? = null
        RandomAccessFile(store, "rw").use { out ->
            try {
                fetcher.fetch(m.url, offset, meta.validator) { head ->
                    if (head.total > 0 && head.total != m.size) throw SizeMismatch(head.total, m.size)
                    when (val d = UpdateResume.decide(offset, head)) {
                        is ResumeDecision.Append -> {
                            out.setLength(d.offset)
                            out.seek(d.offset)
                            meta = meta.copy(etag = head.etag, lastModified = head.lastModified, received = d.offset)
                            var mark = d.offset
                            val sink: (ByteArray, Int) -> Unit = { b, n ->
                                guard.check()
                                guard.noteByte()
                                out.write(b, 0, n)
                                meta = meta.copy(received = meta.received + n)
                                if (meta.received - mark >= CHECKPOINT_BYTES) {
                                    mark = meta.received
                                    checkpoint(meta)
                                }
                                onProgress(DownloadProgress(meta.received, m.size, retry))
                            }
                            sink
                        }
                        is ResumeDecision.Restart -> { restart = d.why; null }
                        is ResumeDecision.Reject -> throw IOException(d.why)
                    }
                }
            } finally {
                // 断了也记下写到哪，下次从这里续。
                checkpoint(meta)
            }
        }
        restart?.let { discard(); throw IOException(it) }
        if (meta.received > m.size) throw SizeMismatch(meta.received, m.size)
        if (meta.received < m.size) throw IOException("下载中断：${UpdateLogic.humanSize(meta.received)} / ${UpdateLogic.humanSize(m.size)}")
        if (!sha256(store).equals(m.sha256, ignoreCase = true)) {
            discard()
            throw IOException("安装包校验不符")
        }
        UpdatePrefs.savePart(ctx, null)
    }

    private fun checkpoint(meta: PartMeta) = UpdatePrefs.savePart(ctx, meta.copy(updatedAt = clock()))

    private fun discard() {
        store.delete()
        UpdatePrefs.savePart(ctx, null)
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
