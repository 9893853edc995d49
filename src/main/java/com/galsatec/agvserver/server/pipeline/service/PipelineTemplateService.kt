/*
 * Hands pipeline templates to callers by code, reading the newest stored version through
 * PipelineTemplateDAO, parsing it with PipelineTemplateParser and checking it with
 * PipelineTemplateValidator. load and save share one in-process cache; load fills it, including a
 * sentinel for codes that failed, and save clears a code's entry only after a successful insert.
 * Both paths go through parseAndValidate, so content that fails parsing, code matching or
 * validation is neither stored nor returned.
 */
package com.galsatec.agvserver.server.pipeline.service

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pipeline.model.PipelineTemplate
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

/**
 * Pipeline 模板运行时服务：取模板（给执行器用）与入库。
 *
 * 执行期间只读：[load] 从进程内 Guava 缓存取，未命中（或缓存过期，默认 24 小时）才查 DB + 解析 + 校验，
 * **不每次重查库**，修改库表或调入库接口后须调 [invalidate] 才对执行器生效；
 * [save] 写库并即时失效缓存，同步返回是否入库成功。
 *
 * 表见 [PipelineTemplateDAO]：按 `(template_id, version)` 逐版本只增不改。
 */
object PipelineTemplateService {

    /** 模板缓存写入后的有效时长（分钟，24 小时）。 */
    const val CACHE_MINUTES = 24L * 60L

    /** "库中不存在" 的缓存哨兵（Guava 不允许条目为 null，用此对象代表"确认不存在"，避免反复查库）。 */
    private val gNotFound = PipelineTemplate("\u0000not-found", "", steps = emptyList())

    /** Guava 缓存：key=code，value=模板或哨兵 [gNotFound]；写入后 [CACHE_MINUTES] 分钟过期。 */
    private val cache: Cache<String, PipelineTemplate> = CacheBuilder.newBuilder()
        .expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES)
        .build()

    private fun log(robotId: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }

    /** 按 code 取模板：缓存命中直接用；未命中则查 DB（最新版本）+ 解析 + 校验，失败返 null（不抛异常）。 */
    fun load(templateCode: String): PipelineTemplate? {
        if (templateCode.isBlank()) return null
        val cached = cache.getIfPresent(templateCode)
        // The sentinel is compared by reference, so only that exact cached object means not found.
        if (cached != null) return if (cached === gNotFound) null else cached
        val loaded = loadFromDb(templateCode)
        // Because the DAO turns database errors into null, a transient failure is also cached as
        // not found until the entry expires or invalidate is called.
        cache.put(templateCode, loaded ?: gNotFound)  // 不存在/不合法也缓存哨兵，24h 内不再查库
        return loaded
    }

    /**
     * 按 [templateCode] [version] 入库一条模板版本，并失效 [templateCode] 的缓存。
     * 仅当 [content] 能解析 / 校验通过且入库成功才返回 true，否则不写缓存并返回 false。
     */
    fun save(templateCode: String, version: Int, content: String): Boolean {
        // Passing version makes the JSON version check run; a version of 0 or below skips that
        // check here but is then refused by insert.
        val template = parseAndValidate(templateCode, version, content) ?: return false  // 解析失败或不合法：不入库
        if (!PipelineTemplateDAO.insert(template.templateCode, version, content)) {
            log(-1L, "save", "ERROR insert failed code=${template.templateCode} version=$version")
            return false
        }
        // Clearing the entry lets the next load read the highest stored version, which is not
        // necessarily the one just saved; for example, saving version 2 when version 5 exists
        // still loads 5.
        invalidate(template.templateCode)
        log(-1L, "save", "saved code=${template.templateCode} version=$version steps=${template.steps.size}")
        return true
    }

    /** 使缓存失效：[code] 为 null/blank 时清空全部，否则只清该 code。 */
    fun invalidate(code: String?) {
        // A null or blank code drops every entry, including cached not-found sentinels.
        if (code.isNullOrBlank()) cache.invalidateAll() else cache.invalidate(code)
    }

    /** 该 code 已入库的全部版本号（升序）；不存在返回空列表。 */
    fun versions(code: String): List<Int> = PipelineTemplateDAO.selectVersions(code)

    /** 查 code 最新版本 → selectContent → 解析 → 校验；内容不存在 / 解析抛异常 / 不合法都记日志并返回 null。 */
    private fun loadFromDb(templateCode: String): PipelineTemplate? {
        // Two separate queries run: the highest version number first, then the content for that
        // version.
        val version = PipelineTemplateDAO.selectLatestVersion(templateCode) ?: run {
            log(-1L, "load", "WARNING template not found code=$templateCode")
            return null
        }
        val content = PipelineTemplateDAO.selectContent(templateCode, version) ?: run {
            log(-1L, "load", "WARNING template content not found code=$templateCode version=$version")
            return null
        }
        return parseAndValidate(templateCode, version, content)
    }

    /**
     * 解析 + 校验 [content]：解析抛异常 / code 不匹配 / 字段不合法 → 记日志并 null；
     * [version] > 0 时 JSON 内 version 须等于列值，不一致仅告警。
     */
    private fun parseAndValidate(expectCode: String, version: Int, content: String): PipelineTemplate? {
        // Any exception from the parser is caught; the log keeps only the first 200 characters of
        // the content.
        val template = runCatching { PipelineTemplateParser.parse(content) }.getOrElse { e ->
            log(-1L, "parse", "ERROR failed parse code=$expectCode version=$version content=head(${content.take(200)}) error=$e")
            return null
        }
        if (template.templateCode != expectCode) {
            log(-1L, "parse", "ERROR template code mismatch expect=$expectCode actual=${template.templateCode}")
            return null
        }
        // A mismatch is only logged; the column version is what insert stores and what load looked
        // up.
        if (version > 0 && template.version != version) {
            log(-1L, "parse", "WARNING template version mismatch column=$version json=${template.version} code=${template.templateCode}")
        }
        // Validation runs only after the code matches, and any reported problem rejects the
        // template.
        val problems = PipelineTemplateValidator.validate(template)
        if (problems.isNotEmpty()) {
            log(-1L, "validate", "ERROR invalid template code=${template.templateCode} version=$version problems=$problems")
            return null
        }
        // Ignored fields do not reject the template; it is still returned, with those fields noted
        // in the log.
        if (template.ignoredFields.isNotEmpty()) {  // 模板声明但执行器未实现的字段
            log(-1L, "validate", "WARNING template declares fields ignored by engine: ${template.ignoredFields} " +
                "(timeout/log 本期未实现, 见 0922.md §2.1) code=${template.templateCode} version=$version")
        }
        return template
    }
}
