/*
 * Persists an RGS token record either as one database row keyed by host and port, or as a JSON
 * file named after the server in the working directory. The backend is chosen from
 * RCSEnv.rgsTokenToDb() on each load or save call. The DB path queries or upserts a row and maps
 * its columns back through fromDataItem and toMillis. The file path serializes the whole
 * TokenPersistInfo with GsonLib. Blank keys, oversize tokens and caught errors are logged to
 * InfluxLogger and end as a null load or a skipped save.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.json.GsonLib
import com.galsatec.common.time.DateExtention
import org.noear.wood.DataItem
import java.io.File
import java.sql.Timestamp
import java.time.LocalDateTime
import java.time.ZoneId

/** RGS token 持久化服务 */
object RGSTokenPersistService {
    const val TABLE_NAME = "rgs_token_log"
    /**
     * A token longer than this after trimming is rejected by saveToDb rather than truncated.
     */
    const val MAX_TOKEN_LEN = 2048
    /**
     * saveToDb cuts the host to this many characters before the blank check.
     */
    const val MAX_HOST_LEN = 128

    private fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.rgs, -1, this.javaClass.simpleName, method, msg)

    /** 加载 token: 若 RCSEnv.rgsTokenToDb() 为 true 则从 DB 加载(此处需要提供host和port), 否则从文件加载(此处需要提供name). 可能返回 null */
    fun load(host: String?, port: Int, name: String?) : TokenPersistInfo? {
        // The flag is read here on every call, not cached. In DB mode name is ignored, and in file
        // mode host and port are ignored.
        return if (RCSEnv.rgsTokenToDb()) loadFromDb(host, port) else loadFromFile(name)
    }

    /** 保存 token: 若 RCSEnv.rgsTokenToDb() 为 true 则保存到 DB(此处需要提供host), 否则保存到文件(此处需要提供name). */
    fun save(info: TokenPersistInfo, name: String?) {
        if (RCSEnv.rgsTokenToDb()) saveToDb(info) else saveToFile(info, name)
    }

    // region DB logic

    internal fun loadFromDb(host: String?, port: Int) : TokenPersistInfo? {
        // This also catches a whitespace-only host such as " ", so the query never runs with an
        // empty key.
        if (host.isNullOrBlank()) {
            logLoadFromDb("WARNING host is null or blank, skip db load")
            return null
        }
        // The query and the mapping run inside runCatching, so a database error is logged and
        // returned as null instead of propagating to the caller.
        val result = runCatching {
            val db = IWoodORM.instance().context()
            // saveToDb upserts by the same host and port pair, so normally at most one row
            // matches, and firstOrNull takes the first if several do.
            val item = db.table(TABLE_NAME)
                .whereEq("host", host)
                .andEq("port", port)
                .selectDataList("id,host,port,token,tenantid,update_time")
                .firstOrNull()
            item?.let { fromDataItem(it) }
        }.onFailure {
            logLoadFromDb("WARNING host=$host port=$port failed: ${it.message}")
            // This non-local return leaves loadFromDb at once, so a failure is not also logged as
            // "no record" below.
            return null
        }.getOrNull()

        if (result == null) {
            logLoadFromDb("host=$host port=$port no record")
        } else {
            // Only the token length is logged, never the token text.
            logLoadFromDb("host=$host port=$port tenantid=${result.tenantid} token.len=${result.token?.length ?: 0} timestamp=${result.timestamp}")
        }

        return result

    }

    internal fun saveToDb(info: TokenPersistInfo) {
        // Trimming happens before truncation and the blank check, so "  a  " is saved as "a" and
        // an all-space host is skipped.
        val host = info.host?.trim()?.take(MAX_HOST_LEN)
        if (host.isNullOrBlank()) {
            logSaveToDb("WARNING host is null or blank, skip db save")
            return
        }

        // Surrounding whitespace is removed before the length check. A 2050-character value with
        // one space at each end becomes 2048 characters and still passes.
        val token = info.token?.trim()
        if (token.isNullOrBlank()) {
            logSaveToDb("WARNING token is null or blank, skip db save")
            return
        }

        if (token.length > MAX_TOKEN_LEN) {
            logSaveToDb("WARNING token.len=${token.length} > $MAX_TOKEN_LEN, skip db save")
            return
        }

        val ret = runCatching {
            val db = IWoodORM.instance().context()
            // update_time is written as text in the gFormat2Second pattern, which is the same
            // pattern toMillis parses when a driver returns it as a string.
            val now = LocalDateTime.now().format(DateExtention.gFormat2Second)
            // upsertBy("host,port") inserts a new row or overwrites the row that already has this
            // host and port.
            db.table(TABLE_NAME)
                .set("host", host)
                .set("port", info.port)
                .set("token", token)
                .set("tenantid", info.tenantid)
                .set("update_time", now)
                .upsertBy("host,port")
        }.onFailure {
            logSaveToDb("WARNING host=$host port=${info.port} failed: ${it.message}")
            // This return skips the success log, so "upserted" appears only when upsertBy did not
            // throw.
            return
        }.getOrNull()

        logSaveToDb("host=$host port=${info.port} upserted ret=$ret tenantid=${info.tenantid} token.len=${token.length}")
    }

    /**
     * A missing port or tenantid column value becomes 0, and the timestamp comes from update_time
     * through toMillis.
     */
    private fun fromDataItem(item: DataItem): TokenPersistInfo {
        val info = TokenPersistInfo()
        info.host = item.getString("host")
        info.port = item.getInt("port") ?: 0
        info.token = item.getString("token")
        info.tenantid = item.getInt("tenantid") ?: 0
        info.timestamp = toMillis(item.get("update_time"))
        return info
    }

    /**
     * Accepts whichever type the driver yields for update_time. A LocalDateTime or a parsed string
     * is read in the system default zone, and null or unparseable input gives 0.
     */
    private fun toMillis(v: Any?): Long {
        return when (v) {
            null -> 0L
            is LocalDateTime -> v.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            is Timestamp -> v.time
            is Number -> v.toLong()
            else -> runCatching {
                // Only the first 19 characters are parsed, so anything after that length, such as
                // a fractional-second suffix, is dropped first.
                LocalDateTime.parse(v.toString().take(19), DateExtention.gFormat2Second)
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrNull() ?: 0L
        }
    }

    // endregion

    // region File logic

    /** 返回 persist file. 若 name 为 null 或者空串, 返回 null. */
    internal fun persistfile(name: String?): File? {
        if (name.isNullOrBlank()) return null
        // The path is relative to the JVM's user.dir, so the file's location depends on the
        // directory the process started in.
        val wd = System.getProperty("user.dir")
        return File(wd, "rgs-token-${name}.json")
    }

    /** 从文件加载 token, 可能返回 null. 若 persist file 为 null, 返回 null. */
    internal fun loadFromFile(name: String?): TokenPersistInfo? {
        val file = persistfile(name)
        if (file == null) {
            logLoadFromFile("WARNING name is null or blank, skip file load")
            return null
        }

        val result = runCatching {
            // A missing path or a directory yields a logged null, not an error.
            if (file.exists() && file.isFile) {
                val json = file.readText(Charsets.UTF_8)
                if (json.isBlank()) {
                    logLoadFromFile("persist file is blank: $file")
                    null
                } else {
                    // 若解析异常, 表示解析json失败, should raise err 并且 loadFromFile failure.
                    GsonLib.toObject(json, TokenPersistInfo::class.java)
                }
            } else {
                logLoadFromFile("persist file not found: $file")
                null
            }
        }.onFailure {
            logLoadFromFile("WARNING file=$file failed: ${it.message}")
            return null
        }.getOrNull()

        // A null result is not logged here, because the blank and not-found branches already
        // logged their reason.
        if (result != null) logLoadFromFile("file=$file tenantid=${result.tenantid} timestamp=${result.timestamp}")

        return result
    }

    /** 存储 token 到文件.
     *  - 异常内联屏蔽并(log message).
     *  - 若 persist file 为 null, 不存储. */
    internal fun saveToFile(info: TokenPersistInfo, name: String?) {
        val file = persistfile(name)
        if (file == null) {
            logSaveToFile("WARNING name is null or blank, skip file save")
            return
        }
        runCatching {
            val body = GsonLib.toJson(info)
            // writeText replaces any existing file content with the new JSON.
            file.writeText(body, Charsets.UTF_8)
        }.onFailure {
            logSaveToFile("WARNING file=$file failed: ${it.message}")
            // Returning here skips the "saved" log line, so that line marks only successful
            // writes.
            return
        }

        logSaveToFile("saved file=$file tenantid=${info.tenantid}")

    }

    // endregion

    private fun logLoadFromDb(msg: Any?) = log("loadFromDb", msg)
    private fun logSaveToDb(msg: Any?) = log("saveToDb", msg)
    private fun logLoadFromFile(msg: Any?) = log("loadFromFile", msg)
    private fun logSaveToFile(msg: Any?) = log("saveToFile", msg)

}
