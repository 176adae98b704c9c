package top.bravebex.campus.net

/** 一次服务器调用的结果：[Ok] 带值；[Err] 带 HTTP 状态码（连不上为 -1）和给用户看的说明。 */
sealed class ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>()

    /** 401 表示登录已过期。 */
    data class Err(val code: Int, val message: String) : ApiResult<Nothing>()
}
