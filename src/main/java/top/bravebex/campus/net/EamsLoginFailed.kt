package top.bravebex.campus.net

/**
 * 教务网登录失败。
 */
class EamsLoginFailed(message: String) : Exception(message)
