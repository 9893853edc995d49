/*
 * Wraps a JDBC ResultSet in a dynamic proxy, but only when SQLiteTranslator.usingSQLite() is true.
 * The proxy makes TINYINT columns of precision 1 read as Boolean from getObject, and a second
 * proxy reports them as BOOLEAN in the metadata. The set of such columns is built lazily, once per
 * wrapped result set, and is shared by both proxies. Other calls go to the raw object through
 * invokeRaw.
 */
package com.galsatec.agvserver.server.spring.sqlite

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.Types

/**
 * 返回一个 ResultSet 代理：
 * - getObject(...) 对 TINYINT(1) 返回 Boolean
 * - getMetaData() 返回代理，使 ColumnType/ClassName/TypeName 与 Spring 映射一致
 * - 仅在 SQLite 模式下启用
 */
object SQLiteResultSetWrapper {

    private fun isTinyInt1(meta: ResultSetMetaData, index: Int): Boolean {
        // A column counts only when its type is TINYINT and its precision is exactly 1, so a
        // TINYINT of precision 4 stays numeric.
        return meta.getColumnType(index) == Types.TINYINT && meta.getPrecision(index) == 1
    }

    /** 从元数据构建“TINYINT(1)”列集合（1-based） */
    private fun buildTinyInt1Columns(raw: ResultSet): Set<Int> {
        val meta = raw.metaData
        val res = HashSet<Int>()
        val n = meta.columnCount
        // JDBC indexes are 1-based, so 3 columns probe 1, 2 and 3, and 0 columns give an empty
        // set.
        for (i in 1..n) if (isTinyInt1(meta, i)) res += i
        return res
    }

    /** 包裹 ResultSet，getObject(...) -> Boolean；同时 getMetaData() 也返回代理的 metaData */
    fun wrap(raw: java.sql.ResultSet?): ResultSet? {
        if (raw == null || !SQLiteTranslator.usingSQLite()) return raw
        // 延迟缓存，避免重复读取元数据
        var TINYINT1_COLS: Set<Int>? = null
        var META_PROXY: ResultSetMetaData? = null

        // The null check is repeated inside a lock on raw, so concurrent first calls build the set
        // only once.
        fun tinyCols(): Set<Int> = TINYINT1_COLS ?: synchronized(raw) {
            TINYINT1_COLS ?: buildTinyInt1Columns(raw).also { TINYINT1_COLS = it }
        }

        fun metaProxy(): ResultSetMetaData = META_PROXY ?: synchronized(raw) {
            // The metadata proxy gets the same column set that getObject uses, so the reported
            // types agree with the returned values.
            META_PROXY ?: wrapMetaData(raw.metaData, tinyCols()).also { META_PROXY = it }
        }

        // An index of 0 or -1 never matches a column.
        fun isTinyCol(idx: Int): Boolean = idx > 0 && tinyCols().contains(idx)

        val h = InvocationHandler { proxy, method, args ->
            when (method.name) {
                "getMetaData" -> metaProxy()

                "getObject" -> {
                    val a = args ?: emptyArray()
                    val idx = when {
                        // Only getObject(int) and getObject(String) are inspected; overloads that
                        // take a Class or Map get -1 and pass straight through.
                        a.size == 1 && a[0] is Number -> (a[0] as Number).toInt()
                        a.size == 1 && a[0] is String -> raw.findColumn(a[0] as String)
                        else -> -1
                    }
                    if (isTinyCol(idx)) {
                        // The raw value is read first to keep SQL NULL; a non-null value is read
                        // again as an int, so 0 gives false and 1 or 2 gives true.
                        val v = invokeRaw(method, raw, a)
                        if (v == null) null else raw.getInt(idx) != 0
                    } else invokeRaw(method, raw, args)
                }

                "equals" -> proxy === args?.get(0) || raw === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "SQLiteResultSetProxy@" + Integer.toHexString(System.identityHashCode(proxy))
                "unwrap" -> unwrapOrSelf(proxy, args!![0] as Class<*>) { cls -> raw.unwrap(cls) }
                "isWrapperFor" -> { val iface = args!![0] as Class<*>; raw.isWrapperFor(iface) || iface.isInstance(proxy) }
                else -> invokeRaw(method, raw, args)
            }
        }
        return Proxy.newProxyInstance(
            ResultSet::class.java.classLoader,
            arrayOf(ResultSet::class.java),
            h
        ) as ResultSet
    }

    /** 包裹 ResultSetMetaData，使 TINYINT(1) 列看起来是 Boolean */
    private fun wrapMetaData(raw: ResultSetMetaData, tinyCols: Set<Int>): ResultSetMetaData {
        // Only the three type-describing methods change for boolean columns; getPrecision and the
        // others still return the raw values.
        val h = InvocationHandler { proxy, method, args ->
            when (method.name) {
                "getColumnType" -> {
                    val i = (args!![0] as Int)
                    if (tinyCols.contains(i)) Types.BOOLEAN else invokeRaw(method, raw, args)
                }
                "getColumnClassName" -> {
                    val i = (args!![0] as Int)
                    // This matches the Boolean that getObject returns for the same column.
                    if (tinyCols.contains(i)) java.lang.Boolean::class.java.name
                    else invokeRaw(method, raw, args)
                }
                "getColumnTypeName" -> {
                    val i = (args!![0] as Int)
                    if (tinyCols.contains(i)) "BOOLEAN" else invokeRaw(method, raw, args)
                }
                "equals" -> proxy === args?.get(0) || raw === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "SQLiteResultSetMetaDataProxy@" + Integer.toHexString(System.identityHashCode(proxy))
                "unwrap" -> unwrapOrSelf(proxy, args!![0] as Class<*>) { cls -> raw.unwrap(cls) }
                "isWrapperFor" -> { val iface = args!![0] as Class<*>; raw.isWrapperFor(iface) || iface.isInstance(proxy) }
                else -> invokeRaw(method, raw, args)
            }
        }
        return Proxy.newProxyInstance(
            ResultSetMetaData::class.java.classLoader,
            arrayOf(ResultSetMetaData::class.java),
            h
        ) as ResultSetMetaData
    }
}
