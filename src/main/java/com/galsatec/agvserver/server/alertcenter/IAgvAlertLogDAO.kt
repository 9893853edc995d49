/*
 * Alert-log persistence contract. instance() looks up the bean from the Spring context on every
 * call and throws IllegalArgumentException if it gets null.
 */
package com.galsatec.agvserver.server.alertcenter

import com.galsatec.agvserver.server.magic.MagicHelper

interface IAgvAlertLogDAO {
    companion object {
        fun instance(): IAgvAlertLogDAO {
            val dao = MagicHelper.springcontext.getBean(IAgvAlertLogDAO::class.java)
            return dao ?: throw IllegalArgumentException("expecting ${IAgvAlertLogDAO::class.java.simpleName} bean != null")
        }
    }

    /*
     * 插入告警记录
     */
    fun insert(it: AgvAlertLog): Int

    /*
     * 更新告警为close
     */
    fun close(robotid:Long, errcode:Int, closetime:String, errmsg:String? = null): Int
}
