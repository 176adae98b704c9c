/*
 * Wraps each server endpoint in a typed suspend function that goes through the private call
 * helper. call builds the Accept header and an optional Bearer header and sends the request with a
 * per-call read timeout. It maps 401 to EXPIRED, any other non-2xx code to the server's detail
 * text or a status message, and 2xx to a decoded body; any exception other than cancellation
 * becomes code -1. Endpoints that only acknowledge go through ok, which reads a boolean "ok"
 * field.
 */
package top.bravebex.campus.net

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import top.bravebex.campus.BuildConfig
import top.bravebex.campus.data.local.CampusDb
import top.bravebex.campus.data.remote.TokenStore

/**
 * App 服务器的客户端。每个方法都是 suspend，自己切到 IO 线程，经 [Net.dial] 发请求。
 * 非 2xx 变成 [ApiResult.Err]（状态码 + 服务器给的 detail），401 即登录已过期；连不上时 code 为 -1。
 */
class CampusApi {
    /**
     * The getter runs on every request, so a changed server override takes effect without a new
     * client.
     */
    private val base: String get() = Hosts.base(BuildConfig.API_BASE)

    // ── 账号 ──
    suspend fun login(username: String, password: String): ApiResult<LoginResponse> =
        call("POST", "/api/auth/login", body = obj { put("username", username); put("password", password) })

    /** 随机临时账号：约 30 天后失效，重装后无法找回，也不算学号。 */
    suspend fun guest(): ApiResult<LoginResponse> = call("POST", "/api/auth/guest", body = "{}")

    /**
     * The response body is decoded as a generic object and reduced by ok to its "ok" flag.
     */
    suspend fun logout(token: String): ApiResult<Boolean> = ok(call<JsonObject>("POST", "/api/auth/logout", token, "{}"))

    suspend fun deleteAccount(token: String): ApiResult<Boolean> = ok(call<JsonObject>("DELETE", "/api/me", token))

    // ── 反馈 ──
    suspend fun feedback(token: String, text: String, contact: String = ""): ApiResult<FeedbackAck> =
        call("POST", "/api/feedback", token, obj { put("text", text); put("contact", contact) })

    suspend fun myFeedback(token: String): ApiResult<MyFeedbackRes> = call("GET", "/api/feedback/mine", token)

    // ── 资源库 ──
    suspend fun catalog(): ApiResult<Catalog> = call("GET", "/api/library/catalog")

    /**
     * The token is sent as a Bearer header, and the name is the only body field.
     */
    suspend fun libraryPick(token: String, name: String): ApiResult<PickCourseRes> =
        call("POST", "/api/library/pick", token, obj { put("name", name) })

    /** 全网搜学习资料。界面传「全网检索」、其余调用传 "all"，两者同义。读超时比 30 s 的整体超时短。 */
    suspend fun learningSearch(query: String, scope: String): ApiResult<LearningSearchResult> {
        // Only that exact interface label is translated. Any other scope is sent unchanged after
        // URL encoding.
        val s = if (scope == "全网检索") "all" else scope
        // This read timeout replaces DialTransport.READ_MS for this request only.
        return call("GET", "/api/learning/search?q=${enc(query)}&scope=${enc(s)}", readMs = 25_000)
    }

    // ── 课表 ──
    /** 经用户同意后把清洗过的课表传上云端；没登录就先建一个临时账号并保存会话。Ok 带给用户看的结果。 */
    suspend fun syncTimetable(ctx: Context, db: CampusDb, activities: String): ApiResult<String> {
        // Uses the stored token when there is one. Otherwise it creates a guest account, saves the
        // session on the IO dispatcher (save commits to disk), and uses the new token. If guest
        // creation fails, that error is returned and nothing is uploaded.
        val token = TokenStore.token(ctx) ?: when (val g = guest()) {
            is ApiResult.Err -> return g
            is ApiResult.Ok -> withContext(Dispatchers.IO) { TokenStore.save(ctx, g.value) }.let { g.value.token }
        }
        // activities is already JSON text and is sent as the raw body. On success, the server's
        // "message" string is shown, or the fixed text when it is absent.
        return when (val r = call<JsonObject>("POST", "/api/timetable", token, activities)) {
            is ApiResult.Err -> r
            is ApiResult.Ok -> ApiResult.Ok((r.value["message"] as? JsonPrimitive)?.contentOrNull ?: "已同步到云端")
        }
    }

    /** 请服务器重新去教务网采一遍课表。 */
    suspend fun timetableSync(token: String): ApiResult<TimetableSyncRes> = call("POST", "/api/timetable/sync", token, "{}")

    // ── 入班与计划 ──
    suspend fun onboard(token: String): ApiResult<OnboardState> = call("GET", "/api/onboard", token)

    /**
     * force is sent as a JSON boolean in the body.
     */
    suspend fun onboardRestart(token: String, force: Boolean): ApiResult<OnboardState> =
        call("POST", "/api/onboard/restart", token, obj { put("force", force) })

    /**
     * The result feeds RemoteSync, which applies it locally.
     */
    suspend fun plan(token: String): ApiResult<CloudPlan> = call("GET", "/api/plan", token)

    private suspend inline fun <reified T> call(
        method: String,
        path: String,
        token: String? = null,
        body: String? = null,
        readMs: Int = DialTransport.READ_MS,
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            val headers = buildMap {
                put("Accept", "application/json")
                token?.let { put("Authorization", "Bearer $it") }
            }
            // The full URL is base plus path, so path must start with "/", and its query must
            // already be encoded.
            val r = Net.dial.callFor(method, base + path, headers, body, readMs)
            when {
                // 401 is checked before the general range, so it always yields EXPIRED whatever
                // the body says.
                r.code == 401 -> ApiResult.Err(401, EXPIRED)
                // For example, a 500 with body {"detail":"x"} gives Err(500, "x"). A blank or
                // unparsable detail gives "服务器返回 500".
                r.code !in 200..299 -> ApiResult.Err(r.code, detailOf(r.text) ?: "服务器返回 ${r.code}")
                else -> ApiResult.Ok(json.decodeFromString<T>(r.text))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not turned into a network
            // error. It must come before the Exception catch because CancellationException is an
            // Exception.
            throw e
        } catch (e: Exception) {
            // A 2xx body that fails to decode also ends here, reported as -1 like a failed
            // connection.
            ApiResult.Err(-1, "连不上服务器（${StudentError.tech(e)}）")
        }
    }

    /**
     * A blank detail counts as missing, so the caller uses its status-code message instead.
     */
    private fun detailOf(text: String): String? =
        runCatching { json.decodeFromString<ErrorBody>(text).detail }.getOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Gives true only when "ok" is a primitive whose content is "true". A missing, false or
     * non-primitive value gives false, and errors pass through.
     */
    private fun ok(r: ApiResult<JsonObject>): ApiResult<Boolean> = when (r) {
        is ApiResult.Err -> r
        is ApiResult.Ok -> ApiResult.Ok((r.value["ok"] as? JsonPrimitive)?.contentOrNull == "true")
    }

    private fun obj(build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = buildJsonObject(build).toString()

    /**
     * URLEncoder uses form encoding, so a space becomes "+".
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    companion object {
        const val EXPIRED = "登录已过期，请重新登录"
        // ignoreUnknownKeys lets extra server fields through. coerceInputValues makes a null sent
        // for a non-null field with a default take that default.
        internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true }
    }
}
