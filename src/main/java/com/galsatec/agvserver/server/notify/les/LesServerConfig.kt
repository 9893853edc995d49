/*
 * Parsed from the LES server's remark JSON; reportTask replaces the default report path.
 */
package com.galsatec.agvserver.server.notify.les

class LesServerConfig {
    /**
     * 上报数据的api接口
     */
    var reportTask: String? = LesNotifyService.DEFAULT_LES_APIPATH
}
