package top.bravebex.campus.net

/**
 * 路由策略存储接口
 * 用于存储和读取每个 host 的 SNI 策略
 */
interface RouteStore {
    /**
     * 获取指定 host 的 noSni 策略
     * @return true=无 SNI, false=有 SNI, null=未知（尚未探测）
     */
    fun get(host: String): Boolean?
    
    /**
     * 存储指定 host 的 noSni 策略
     */
    fun put(host: String, noSni: Boolean)
}
