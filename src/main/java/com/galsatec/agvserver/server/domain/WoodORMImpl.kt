/*
 * Spring repository that lazily builds one shared DbContext from the injected DataSource and hands
 * the same instance to every caller. It uses a lock-free read on the fast path and a synchronized
 * block for creation.
 */
package com.galsatec.agvserver.server.domain

import java.util.concurrent.atomic.AtomicReference

import javax.sql.DataSource

import org.noear.wood.DbContext
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Repository

@Repository
class WoodORMImpl():IWoodORM{

    @Autowired
    var datasource:DataSource? = null

    private val _dbContext = AtomicReference<DbContext>(null)
    private var dbcontext:DbContext?
        get() = _dbContext.get()
        set(value) {_dbContext.set(value)}

    override fun context(): DbContext {
        if (dbcontext!=null) return dbcontext!!

        val ds = datasource
        // This check runs only while no context exists yet, so a missing DataSource fails the
        // first call rather than startup.
        if (ds == null){throw IllegalArgumentException("WARNING datasource is null")}

        synchronized(this) {
            // Re-checks inside the lock, so two threads that both saw null end up sharing a single
            // DbContext.
            dbcontext = dbcontext ?: DbContext(ds)
            return dbcontext!!
        }

    }

}
