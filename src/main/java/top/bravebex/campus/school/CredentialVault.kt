/*
 * Keeps one school username and password in a private preferences file, each value encrypted
 * separately under the "campus_school_credential" keystore alias. has only checks that a user
 * entry exists, not that it can still be decrypted, so read may return null even when has is true.
 */
package top.bravebex.campus.school

import android.content.Context
import top.bravebex.campus.data.remote.KeystoreTokenCipher

/** 学校账号密码：只存在本机，用系统密钥库加密；登录页用它自动填好并提交。 */
object CredentialVault {
    private const val PREFS = "school_credential"
    private val cipher = KeystoreTokenCipher("campus_school_credential")

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun has(ctx: Context): Boolean = prefs(ctx).contains("user")

    /** 加密保存；加密失败时什么也不留，返回 false。 */
    fun save(ctx: Context, user: String, pass: String): Boolean = runCatching {
        // commit writes synchronously, and its boolean becomes the result. An exception from
        // encrypt or commit wipes the file instead.
        prefs(ctx).edit().putString("user", cipher.encrypt(user)).putString("pass", cipher.encrypt(pass)).commit()
    }.getOrElse { clear(ctx); false }

    /** 账号与密码；没有保存或解不开时为 null。 */
    fun read(ctx: Context): Pair<String, String>? = runCatching {
        val p = prefs(ctx)
        // The returns exit read itself, so a missing user or pass entry yields null. A decryption
        // exception becomes null through getOrNull.
        cipher.decrypt(p.getString("user", null) ?: return null) to cipher.decrypt(p.getString("pass", null) ?: return null)
    }.getOrNull()

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().commit()
    }
}
