/*
 * Loads every row of the autogate table as AutogateEntity objects through the IWoodORM context, in
 * a transaction that rolls back on any exception.
 */
package com.galsatec.agvserver.server.autogate

import com.galsatec.agvserver.server.domain.IWoodORM
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Transactional(rollbackFor = [Exception::class])
class AutogateDAOImpl : IAutogateDAO
{
    override fun loadall(): List<AutogateEntity>
    {
        val ctx=IWoodORM.instance().context()
        return ctx.table("autogate").selectList("*",AutogateEntity::class.java)
    }
}
