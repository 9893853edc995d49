/*
 * Declares the database operations behind disabled shelves, and a lookup that fetches the
 * implementing bean from the Spring context on every call.
 */
package com.galsatec.agvserver.server.disabledshelf

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.magic.MagicHelper

interface IDisabledShelfDAO {

    // 从记录到数据库禁用货架列表。
    fun batchDisableShelves(shelflist: List<Long>)

    // 从数据库货架名找到货架ID，名字和场景ID。
    fun loadShelfByNameList(sceneid: Long, namelist: List<String>) : List<ShelfInfo>

    // 从数据库记录加载所有被禁用的货架。
    fun loadAllDisabledShelves() : List<ShelfInfo>

    // 从记录删除被禁用的货架。
    fun enableShelf(shelfid: Long)

    // 从数据库记录获取运单上的货架列表。
    fun loadTaskShelfList(task : TaskInfo) : List<Long>


    companion object{
        // 从Spring上下文获取数据库代理实例。
        fun instance() : IDisabledShelfDAO {
            val dao = MagicHelper.springcontext.getBean(IDisabledShelfDAO::class.java)

            // A null bean becomes an IllegalArgumentException, which the callers in
            // DisabledShelfService catch through runCatching.
            if(dao == null) {
                throw IllegalArgumentException("expecting IDisabledShelfDAO.instance() != null")
            }
            return dao
        }
    }
}
