/*
 * Registers a magic-api dialect that claims any URL containing ":sqlite:", ignoring case, and
 * pages queries with a LIMIT offset, count clause.
 */
package com.galsatec.agvserver.server.spring.sqlite

import org.springframework.stereotype.Component
import org.ssssssss.magicapi.dialect.Dialect
import org.ssssssss.magicapi.modules.BoundSql

@Component
class SQLiteDialect : Dialect {
    override fun match(url: String): Boolean = url.contains(":sqlite:", true)
    override fun getPageSql(sql: String, boundSql: BoundSql, offset: Long, limit: Long): String {
        // The offset must be bound before the limit to fill the placeholders in order; with offset
        // 20 and limit 10, rows 21 to 30 are returned.
        boundSql.addParameter(offset)
        boundSql.addParameter(limit)
        return "$sql limit ?,?"
    }
}
