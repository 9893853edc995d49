/*
 * Contract for the database version DAO. instance() fetches the Spring bean through
 * MagicHelper.springcontext and fails with IllegalArgumentException when that returns null.
 */
package com.galsatec.agvserver.server.dbver

import com.galsatec.agvserver.server.magic.MagicHelper

interface IDbverDAO {

    fun getVersionList(): List<String>
    fun save(info: DbverInfo)

    fun loadtables(): List<TableInfo>
    fun loadcolumns(): List<ColumnInfo>
    fun loadindexes(): List<IndexInfo>

    companion object {

        fun instance(): IDbverDAO {

            val ref = MagicHelper.springcontext.getBean(IDbverDAO::class.java)
            require(ref != null) { "expecting IDbverDAO.instance" }

            return ref
        }
    }
}
