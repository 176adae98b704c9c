/*
 * Keeps the login session encrypted in SharedPreferences and decrypted in memory. The first
 * session() call reads and decrypts the stored blob once under a lock; later calls return the
 * cached value without touching disk. save and clear write the preferences synchronously, update
 * the cache under the same lock, and then bump changes so observers re-read. token, name and
 * studentId all read fields of that single cached StoredSession.
 */
package top.bravebex.campus.data.remote

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import top.bravebex.campus.net.LoginResponse

/** 本机登录会话：加密存进 SharedPreferences，解开后留在内存，[token] 只读内存，够便宜、不挂起。 */
object TokenStore {
    private const val PREFS = "session"
    private const val KEY = "blob"

    /**
     * The cipher is built on its first use by session, save or clear.
     */
    private val cipher: TokenCipher by lazy { KeystoreTokenCipher() }

    /**
     * cached and loaded are volatile so the unlocked fast path in session sees values that other
     * threads wrote inside the synchronized blocks.
     */
    @Volatile
    private var cached: StoredSession? = null

    @Volatile
    private var loaded = false

    private val _changes = MutableStateFlow(0)

    /** 会话每保存或清除一次加一；界面据此重读登录状态。 */
    val changes: StateFlow<Int> = _changes

    fun token(ctx: Context): String? = session(ctx)?.token

    /**
     * Uses double-checked loading: loaded is checked without the lock and again inside it. Once
     * loaded is true, the preferences are not read again for the life of the process, even when
     * the first read produced null.
     */
    internal fun session(ctx: Context): StoredSession? {
        if (loaded) return cached
        synchronized(this) {
            if (!loaded) {
                val blob = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
                // 解不开（密钥丢了、数据坏了）按未登录处理
                cached = blob?.let { runCatching { Json.decodeFromString<StoredSession>(cipher.decrypt(it)) }.getOrNull() }
                // loaded is set after cached, so any thread that sees loaded as true also sees the
                // cached value written before it.
                loaded = true
            }
            return cached
        }
    }

    fun name(ctx: Context): String? = session(ctx)?.name

    fun studentId(ctx: Context): String? = session(ctx)?.studentId

    /** 登录成功后保存会话。 */
    fun save(ctx: Context, r: LoginResponse) {
        val s = StoredSession(r.token, r.expiresAt, r.user.name, r.user.studentId, r.user.canGrab)
        // Encryption runs outside the lock; only the write and the cache update are serialized.
        val blob = cipher.encrypt(Json.encodeToString(s))
        synchronized(this) {
            // commit() writes to disk synchronously before the in-memory cache changes.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, blob).commit()
            cached = s
            loaded = true
        }
        _changes.value++
    }

    /** 退出登录或注销后清掉会话。 */
    fun clear(ctx: Context) {
        synchronized(this) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit()
            cached = null
            // loaded stays true, so later session calls return null without reading the removed
            // key again.
            loaded = true
        }
        _changes.value++
    }
}
