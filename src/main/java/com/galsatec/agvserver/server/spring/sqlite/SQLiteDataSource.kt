/*
 * Wraps another DataSource so that SQL sent through connections obtained from getConnection passes
 * through SQLiteTranslator before it reaches the driver. Each connection is a dynamic proxy whose
 * handler rewrites SQL for prepareStatement, prepareCall and nativeSQL, and wraps every returned
 * Statement in a second proxy. That statement proxy rewrites SQL given to the execute methods and
 * addBatch, wraps result sets through SQLiteResultSetWrapper, and returns a wrapped connection
 * from getConnection. Both proxies handle unwrap, equality, hashing and toString themselves and
 * forward every other call to the driver object through invokeRaw.
 */
package com.galsatec.agvserver.server.spring.sqlite

import java.io.PrintWriter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.sql.CallableStatement
import java.sql.Connection
import java.sql.ConnectionBuilder
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.ShardingKeyBuilder
import java.sql.Statement
import java.util.logging.Logger
import javax.sql.DataSource

class SQLiteDataSource(private val delegate: DataSource) : DataSource {

    override fun getConnection(): Connection = wrap(delegate.connection)

    override fun getConnection(username: String, password: String): Connection
            = wrap(delegate.getConnection(username, password))

    /**
     * Connections built through this builder come straight from the delegate, so they are not
     * proxied and their SQL is not translated.
     */
    override fun createConnectionBuilder(): ConnectionBuilder? = delegate.createConnectionBuilder()

    /**
     * Returns this wrapper when it matches the requested interface, such as DataSource, and
     * otherwise asks the delegate.
     */
    override fun <T> unwrap(iface: Class<T>): T =
        if (iface.isInstance(this)) iface.cast(this) else delegate.unwrap(iface)

    override fun isWrapperFor(iface: Class<*>): Boolean =
        iface.isInstance(this) || delegate.isWrapperFor(iface)

    private fun wrap(raw: Connection): Connection {
        // Dispatches on the method name only, so every overload that shares a name takes the same
        // branch.
        val h = InvocationHandler { proxy, method, args ->
            when (method.name) {
                "unwrap" -> unwrapOrSelf(proxy, args!![0] as Class<*>) { raw.unwrap(it) }

                "isWrapperFor" -> raw.isWrapperFor(args!![0] as Class<*>) ||
                        (args[0] as Class<*>).isInstance(proxy)

                "equals" -> proxy === args?.get(0) || raw === args?.get(0)

                "hashCode" -> System.identityHashCode(proxy)

                "toString" -> "SQLiteConnectionProxy@${Integer.toHexString(System.identityHashCode(proxy))}"

                // ★ 关键：这两个方法要翻译 SQL
                "prepareStatement", "prepareCall" -> {
                    // Works on a copy of the arguments, and a call with no arguments gets an empty
                    // array.
                    val a = args?.copyOf() ?: emptyArray()
                    // Every prepareStatement and prepareCall overload takes the SQL as its first
                    // argument, so only that argument needs translating.
                    if (a.isNotEmpty() && a[0] is String) {
                        a[0] = SQLiteTranslator.translate(a[0] as String)
                    }
                    // invoke 原方法，然后包一层 Statement
                    val st = invokeRaw(method, raw, a)
                    // The driver's statement is wrapped so that SQL later passed to execute or
                    // addBatch is translated too.
                    if (st is Statement) wrapStatement(st) else st
                }

                // ★ 这个也翻译
                "nativeSQL" -> SQLiteTranslator.translate(args!![0] as String)

                // 创建 Statement 的场景，返回包一层的代理
                "createStatement" -> {
                    val st = invokeRaw(method, raw, args)
                    if (st is Statement) wrapStatement(st) else st
                }

                else -> invokeRaw(method, raw, args)
            }
        }
        // The proxy implements only Connection, so a cast to a driver-specific class fails;
        // callers reach the driver object through unwrap.
        return Proxy.newProxyInstance(
            Connection::class.java.classLoader,
            arrayOf(Connection::class.java),
            h
        ) as Connection
    }

    private fun wrapStatement(raw: Statement): Statement {
        // CallableStatement is tested first because it extends PreparedStatement, so the proxy
        // exposes the most specific JDBC type of the raw statement.
        val ifaces = when {
            raw is CallableStatement -> arrayOf(CallableStatement::class.java)
            raw is PreparedStatement -> arrayOf(PreparedStatement::class.java)
            else -> arrayOf(Statement::class.java)
        }
        val h = InvocationHandler { proxy, method, args ->
            when (method.name) {

                // ★ 返回包一层的连接
                "getConnection" -> wrap(raw.connection)

                // 执行时翻译传入的 SQL
                "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch" -> {
                    val a = args?.copyOf() ?: emptyArray()
                    // Parameterless execute calls on prepared statements pass through unchanged,
                    // because their SQL was already translated when the statement was prepared.
                    if (a.isNotEmpty() && a[0] is String) {
                        a[0] = SQLiteTranslator.translate(a[0] as String)
                    }
                    val result = invokeRaw(method, raw, a)

                    // executeQuery 返回的 ResultSet 再包一层
                    if (method.name == "executeQuery")
                        // A result that is not a ResultSet reaches the wrapper as null; result
                        // sets from execute are obtained through getResultSet, which is wrapped
                        // below.
                        SQLiteResultSetWrapper.wrap(result as? ResultSet)
                    else result
                }

                "getResultSet", "getGeneratedKeys" -> {
                    // 调用驱动实现，返回的 ResultSet 再包一层
                    val rs = invokeRaw(method, raw, args) as? ResultSet
                    SQLiteResultSetWrapper.wrap(rs)
                }

                "unwrap" -> unwrapOrSelf(proxy, args!![0] as Class<*>) { raw.unwrap(it) }

                "isWrapperFor" -> raw.isWrapperFor(args!![0] as Class<*>) ||
                        (args[0] as Class<*>).isInstance(proxy)

                "equals" -> proxy === args?.get(0) || raw === args?.get(0)

                "hashCode" -> System.identityHashCode(proxy)

                "toString" -> "SQLiteStatementProxy@${Integer.toHexString(System.identityHashCode(proxy))}"

                else -> invokeRaw(method, raw, args)
            }
        }
        // Statement's class loader is the one that defines java.sql, so it also resolves the
        // PreparedStatement and CallableStatement interfaces.
        return Proxy.newProxyInstance(Statement::class.java.classLoader, ifaces, h) as Statement
    }

    override fun createShardingKeyBuilder(): ShardingKeyBuilder? = delegate.createShardingKeyBuilder()

    /**
     * Log writer, login timeout and parent logger are read from and written to the delegate, so
     * this wrapper keeps no state of its own.
     */
    override fun getLogWriter(): PrintWriter = delegate.logWriter

    override fun setLogWriter(printWriter: PrintWriter?) {
        delegate.logWriter= printWriter
    }

    override fun setLoginTimeout(seconds: Int) {
        delegate.loginTimeout= seconds
    }

    override fun getLoginTimeout(): Int {
        return delegate.loginTimeout
    }

    override fun getParentLogger(): Logger {
        return delegate.parentLogger
    }
}
