/*
 * Stores and reads versioned pipeline template text in one table keyed by template id and version
 * number through the Wood ORM context. Reads trim the id to MAX_TEMPLATE_ID_LEN the same way
 * writes do, so lookups match what insert stored. insert calls selectContent first to skip a
 * version already present, and selectLatestContent chains selectLatestVersion then selectContent
 * as two separate queries. Each database call is wrapped in runCatching, so failures surface only
 * as a logged WARNING and a false, null or empty result.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.noear.wood.DataItem
import org.noear.wood.DbContext

/**
 * Pipeline 模板版本表 [TABLE_NAME] 的 DAO。所有方法吞异常、在失败时打印 WARNING 并返回 false/null/空集合。
 *
 * 方法：写入（[insert]）；按 (templateId, version) 查内容（[selectContent]）；查最新版本号
 * （[selectLatestVersion]）；查最新内容（[selectLatestContent]）；列出所有版本（[selectVersions]）。
 */
object PipelineTemplateDAO {

    /** pipeline 模板版本表名。 */
    const val TABLE_NAME = "pipeline_template_version"

    /** template_id 入库时最大长度，超出截断。 */
    const val MAX_TEMPLATE_ID_LEN = 64

    /**
     * Logs to the root table with a fixed robot id of -1.
     */
    private fun log(method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)
    }

    /**
     * 写入一行；返回是否写入成功。参数校验失败或 DB 异常返回 false；已存在同 (template_id, version) 时不再写入，返回 true。
     */
    fun insert(templateId: String, version: Int, content: String): Boolean {
        // A version of 0 or below is rejected here, so rows written by this method always have a
        // version of at least 1.
        if (templateId.isBlank() || version <= 0 || content.isBlank()) {
            log("insert", "WARNING invalid param templateId=$templateId version=$version contentSize=${content.length}")
            return false
        }
        // selectContent also returns null on a database error or a stored null content, so in
        // those cases the code goes on to attempt the insert.
        if (selectContent(templateId, version) != null) {
            log("insert", "already exists templateId=$templateId version=$version")
            return true
        }
        return runCatching {
            val db: DbContext = IWoodORM.instance().context()
            val item = DataItem()
            // Only the first MAX_TEMPLATE_ID_LEN (64) characters are stored, and lookups compare
            // the same truncated id, so ids sharing their first 64 characters address the same rows.
            item.set("template_id", templateId.take(MAX_TEMPLATE_ID_LEN))
            item.set("version", version)
            item.set("content", content)
            // The Boolean from insertList becomes the result; an exception turns into false via
            // getOrElse.
            db.table(TABLE_NAME).insertList(listOf(item))
        }.onFailure { e ->
            log("insert", "WARNING templateId=$templateId version=$version ${e.message}")
        }.getOrElse { false }
    }

    /** 按 (templateId, version) 查内容；不存在或异常返回 null。 */
    fun selectContent(templateId: String, version: Int): String? {
        if (templateId.isBlank()) return null
        return runCatching {
            val db: DbContext = IWoodORM.instance().context()
            // limit(1) keeps a single row even if several rows share the same (template_id,
            // version).
            val row = db.table(TABLE_NAME)
                .whereEq("template_id", templateId.take(MAX_TEMPLATE_ID_LEN))
                .andEq("version", version)
                .limit(1)
                .selectDataList("content")
                .firstOrNull() ?: return@runCatching null
            row.getString("content")
        }.onFailure { e ->
            log("selectContent", "WARNING templateId=$templateId version=$version ${e.message}")
        }.getOrNull()
    }

    /** 查该 templateId 最大版本号；不存在或异常返回 null。 */
    fun selectLatestVersion(templateId: String): Int? {
        if (templateId.isBlank()) return null
        return runCatching {
            val db: DbContext = IWoodORM.instance().context()
            // Sorting descending and keeping one row yields the highest version; for example,
            // stored versions 1, 2 and 5 give 5.
            val row = db.table(TABLE_NAME)
                .whereEq("template_id", templateId.take(MAX_TEMPLATE_ID_LEN))
                .orderByDesc("version")
                .limit(1)
                .selectDataList("version")
                .firstOrNull() ?: return@runCatching null
            row.getInt("version")
        }.onFailure { e ->
            log("selectLatestVersion", "WARNING templateId=$templateId ${e.message}")
        }.getOrNull()
    }

    /** 查该 templateId 最新版本的内容；不存在返回 null。 */
    fun selectLatestContent(templateId: String): String? {
        // A null from selectLatestVersion, whether from a blank id, an unknown id or a database
        // error, ends here without the second query.
        val version = selectLatestVersion(templateId) ?: return null
        return selectContent(templateId, version)
    }

    /** 列出该 templateId 所有版本号（升序）；不存在返回空列表。 */
    fun selectVersions(templateId: String): List<Int> {
        if (templateId.isBlank()) return emptyList()
        return runCatching {
            val db: DbContext = IWoodORM.instance().context()
            // The blank check above skips the query for blank ids; an unknown id simply yields an
            // empty list from the query itself.
            db.table(TABLE_NAME)
                .whereEq("template_id", templateId.take(MAX_TEMPLATE_ID_LEN))
                .orderByAsc("version")
                .selectDataList("version")
                .map { it.getInt("version") }
        }.onFailure { e ->
            log("selectVersions", "WARNING templateId=$templateId ${e.message}")
        }.getOrElse { emptyList() }
    }
}
