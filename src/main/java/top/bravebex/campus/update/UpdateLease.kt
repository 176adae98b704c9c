/*
 * Keeps one process-wide holder label shared by downloads and installs. tryAcquire claims it under
 * a lock only when it is free, and Lease.release clears it only while the label still matches.
 */
package top.bravebex.campus.update

/** 等待空闲的上限（ms） */
const val AWAIT_READY_MS = 900_000L

/** 等待空闲时的轮询步长（ms） */
const val AWAIT_STEP_MS = 300L

/**
 * 下载 / 安装互斥租约。
 *
 * 一把进程级锁：下载、安装一视同仁，有人持有就不给别人开。
 * 租约是进程内状态，进程死了锁随之消失。
 */
object UpdateLease {
    /** 当前持有者标识；null = 空闲 */
    @Volatile var holder: String? = null
        private set

    // 整段 check-then-set 必须原子；volatile 只保跨线程可见，不够。
    private val lock = Any()

    /** 租约：释放只清掉自己的标签。 */
    class Lease(internal val label: String) {
        // Makes release idempotent: a second call returns without touching the holder.
        private var released = false
        fun release() {
            if (released) return
            released = true
            UpdateLease.releaseInner(this)
        }
        /** 当前是否还未释放 */
        val active: Boolean get() = !released
    }

    /** 拿一把租约。在忙返回 null。 */
    fun tryAcquire(kind: LeaseKind, what: String = ""): Lease? {
        // Check and set run under one lock, so two callers cannot both see null and both claim the
        // lease.
        synchronized(lock) {
            if (holder != null) return null
            val label = if (what.isBlank()) kind.label else "${kind.label} · $what"
            holder = label
            return Lease(label)
        }
    }

    /** 是否有人持有租约 */
    fun isBusy(): Boolean = holder != null

    /** 释放：只在持有者与本租约标签一致时清空 */
    private fun releaseInner(lease: Lease?) {
        synchronized(lock) {
            // A lease whose label no longer matches the holder leaves the current holder in place.
            if (lease != null && holder == lease.label) holder = null
        }
    }
}
