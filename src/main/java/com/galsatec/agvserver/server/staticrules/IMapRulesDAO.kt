/*
 * Declares access to enabled map rules and a counter of successful reloads. It lazily looks up one
 * implementation in the Spring context and keeps it for later calls.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.magic.MagicHelper

interface IMapRulesDAO {

    /**
     * 规则重新加载成功的计数
     */
    fun reloadflag(): Long

    /**
     * 从数据库读取所有启用的规则定义
     */
    fun loadall(): List<MapRules>

    companion object {
        @Volatile
        private var singleton: IMapRulesDAO? = null

        // The volatile field lets the fast path skip the lock once it is set. The field is re-read
        // inside the lock so concurrent first callers store a single bean.
        fun instance(): IMapRulesDAO = singleton ?: synchronized(this) {
            singleton ?: run {
                val bean = MagicHelper.springcontext.getBean(IMapRulesDAO::class.java)
                require(bean != null)
                singleton = bean
                bean
            }
        }
    }

}
