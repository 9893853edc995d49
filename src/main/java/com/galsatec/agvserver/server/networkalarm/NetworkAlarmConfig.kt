package com.galsatec.agvserver.server.networkalarm

class NetworkAlarmConfig {
    var enabled: Boolean = false
    /**
     * Null or blank skips detection entirely.
     */
    var checkip: String? = null ///监控的ip
    /// enabled=true 后，如果 maxOfflineSeconds 秒内未能ping通 checkip ，则发送 RaiseAlarmCmd
    var maxOfflineSeconds: Int = 5 * 60 ///最大离线秒数
    /// 如果 minRealarmSeconds 秒内没有ping通，则再次发送（仍然发给 第一个 lsm机器人 ）
    var minRealarmSeconds: Int = 30 ///最小提醒秒数（最小间隔多久发一次提醒）
    /**
     * errcode and errmsg are passed unchanged into RaiseAlarmCmd.
     */
    var errcode = 90302
    var errmsg: String? = "网络异常"

    override fun toString(): String {
        return "NetworkAlarmConfig(enabled=$enabled, checkip=$checkip, maxOfflineSeconds=$maxOfflineSeconds, minRealarmSeconds=$minRealarmSeconds, errcode=$errcode, errmsg=$errmsg)"
    }
}
