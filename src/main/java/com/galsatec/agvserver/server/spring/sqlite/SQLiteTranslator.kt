package com.galsatec.agvserver.server.spring.sqlite

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import java.util.concurrent.ConcurrentHashMap

/**
 * MySQL → SQLite SQL translator.
 *
 * Purpose: MySQL-syntax SQL is translated on the fly into sqlite-compatible syntax,
 * so that SQL can be written uniformly in MySQL syntax everywhere.
 *
 * Principle: no silent fallback. When an untranslatable / unsupported MySQL construct is detected,
 * [log] it and throw directly (do not return the original SQL — that would surface later as a cryptic sqlite error / wrong results),
 * so the issue can be located and rewritten by hand. MySQL-specific syntax sqlite does not support
 * (e.g. `on duplicate key`, `information_schema`) → [UNSUPPORTED] blacklist, **directly throws**;
 * MySQL-only constructs still present after translation → [LEFTOVER] scan, **directly throws**.
 *
 * Usage: only effective when [usingSQLite] is true; otherwise [translate] returns the original SQL unchanged.
 *
 * Function calls are located by parenthesis matching and their arguments are split at top level
 * ([findCloseParen] + [splitTopLevelArgs], respecting paren depth / quotes), so nested functions / subqueries stay intact.
 */
object SQLiteTranslator {

    /**
     * Read once when the object is initialised; changing the database type later has no effect on
     * this process.
     */
    private val _usingSQLite = RCSEnv.RCS_DATABASE_TYPE.contains("sqlite", ignoreCase = true)

    /** Whether currently using sqlite (if not, return the original SQL). */
    fun usingSQLite(): Boolean = _usingSQLite

    /** Translation-specific log output channel (influx sqlite table). */
    fun log(msg: Any?) {
        // Every translator message goes to the sqlite influx table with a zero numeric field.
        InfluxLogger.log(InfluxTable.sqlite, 0L, "SQLiteTranslator", "", msg)
    }

    /** Translation cache: same raw SQL translated only once on first execution; subsequent SQL execution reuses the result, avoiding repeated regex passes. */
    private val translateCache = ConcurrentHashMap<String, String>()

    /** Last log time for each SQL (nano) — used to log at most once every 30s. */
    private val lastLogTime = ConcurrentHashMap<String, Long>()

    /** Log throttle threshold: print once after 30s for the same SQL. */
    private const val LOG_INTERVAL_NANOS = 30_000_000_000L

    /**
     * SQL keyword blacklist: detected → **directly throw**, with a log telling the caller to rewrite by hand.
     */
    private val UNSUPPORTED = listOf("on duplicate key", "information_schema")

    /** Leftover-scan blacklist: after translation, if these MySQL-only keywords remain, **directly throw** (untranslated leftovers cause bugs). */
    private val LEFTOVER = listOf(
        "\\bunix_timestamp\\b", "\\bdate_format\\b", "\\bstr_to_date\\b", "\\bfrom_unixtime\\b",
        "\\bdate_add\\b", "\\bdate_sub\\b",
        "\\binterval\\s+-?\\d", "\\blocate\\s*\\(", "\\bseparator\\b",
        "\\bmatch\\s*\\([^)]*\\)\\s+against\\b"
    )

    /** MySQL INTERVAL unit → sqlite modifier unit (sqlite has no quarter/week). */
    private val INTERVAL_UNITS = mapOf(
        "year" to "years", "quarter" to "months", "month" to "months",
        "week" to "days", "day" to "days", "hour" to "hours",
        "minute" to "minutes", "second" to "seconds"
    )

    /** MySQL unit needing multiplier: quarter → 3 months, week → 7 days. */
    private val INTERVAL_MULT = mapOf("quarter" to 3, "week" to 7)

    /** MySQL-only format specifiers that have no sqlite strftime equivalent → direct throw (no silent garbling). */
    private val MYSQL_ONLY_FMT = listOf(
        "h", "p", "r", "c", "e", "k", "l", "U", "V", "v", "x", "X", "D", "f", "I"
    )

    /** Throttled log of translation result: print (before/after) once every 30s for the same SQL. */
    private fun logTranslate(raw: String, translated: String) {
        val now = System.nanoTime()
        // Atomic per-SQL check-and-set of the last log time via ConcurrentHashMap.compute (30s interval).
        val shouldLog = lastLogTime.compute(raw) { _, last ->
            if (last == null || now - last >= LOG_INTERVAL_NANOS) now else last
        } == now
        if (shouldLog)
            log("SQL translate: before=$raw after=$translated")
    }

    /** Main entry: translate MySQL SQL to sqlite-executable SQL (non-sqlite → return original SQL). */
    fun translate(sql: String): String {
        // computeIfAbsent stores nothing when doTranslate throws, so a rejected SQL string is
        // translated again, and throws again, on every call. The throttled log runs on cache hits
        // too.
        if (!usingSQLite()) return sql
        // Same SQL translated only once; subsequent reuse the cache result.
        return translateCache.computeIfAbsent(sql) { raw ->
            doTranslate(raw)
        }.also { logTranslate(sql, it) }
    }

    /**
     * Execute a single translation round on MySQL SQL text.
     */
    private fun doTranslate(raw: String): String {
        var s = raw
        // MySQL INSERT IGNORE / REPLACE INTO → sqlite INSERT OR IGNORE / INSERT OR REPLACE.
        s = Regex("(?i)\\binsert\\s+ignore\\s+into\\b").replace(s, "insert or ignore into")
        // Runs after the INSERT IGNORE rewrite. Regex replace is a single pass, so the "replace
        // into" inside the emitted "insert or replace into" is not rewritten again.
        s = Regex("(?i)\\breplace\\s+into\\b").replace(s, "insert or replace into")
        // Date arithmetic (full nested function, parenthesis-matching): date_add/date_sub merged;
        // adddate/subdate have two forms (INTERVAL / day count), shift direction determined by function name.
        s = rewriteFunc(s, "date_add") { a -> dateShift(a, "+") }
        s = rewriteFunc(s, "date_sub") { a -> dateShift(a, "-") }
        s = rewriteFunc(s, "adddate") { a ->
            if (a.size < 2)
                throw RuntimeException("translate: adddate 参数不足: $raw").also { log(it.message) }
            if (a[1].trim().startsWith("interval", ignoreCase = true)) dateShift(a, "+")
            else if (!Regex("-?\\d+(?:\\.\\d+)?").matches(a[1].trim().trim('\'', '"')))
                throw RuntimeException("translate: adddate 天数参数须为数字字面量: $raw").also { log(it.message) }
            else "datetime(${a[0]}, '+${a[1].trim().trim('\'', '"')} days')"
        }
        s = rewriteFunc(s, "subdate") { a ->
            if (a.size < 2)
                throw RuntimeException("translate: subdate 参数不足: $raw").also { log(it.message) }
            if (a[1].trim().startsWith("interval", ignoreCase = true)) dateShift(a, "-")
            else if (!Regex("-?\\d+(?:\\.\\d+)?").matches(a[1].trim().trim('\'', '"')))
                throw RuntimeException("translate: subdate 天数参数须为数字字面量: $raw").also { log(it.message) }
            else "datetime(${a[0]}, '-${a[1].trim().trim('\'', '"')} days')"
        }
        // Other date functions.
        s = rewriteFunc(s, "unix_timestamp") { a -> if (a.isEmpty()) "unixepoch()" else "unixepoch(${a[0]}, 'utc')" }
        s = rewriteFunc(s, "date_format") { a ->
            if (a.size < 2)
                throw RuntimeException("translate: date_format 缺少格式串参数: $raw").also { log(it.message) }
            "strftime(${mysqlFmtToSqlite(a[1])}, ${a[0]})"
        }
        // Numeric / string functions.
        s = rewriteFunc(s, "truncate") { a ->
            val pow = "1" + "0".repeat(a[1].trim().toInt())
            "(CAST(${a[0]} * $pow AS INTEGER) / ${pow}.0)"          // MySQL truncate = truncate toward zero
        }
        s = rewriteFunc(s, "format") { a -> "printf('%.${a[1].trim()}f', ${a[0]})" }
        s = rewriteFunc(s, "concat") { a -> "(${a.joinToString(" || ")})" }
        s = rewriteFunc(s, "rand") { a ->
            if (a.all { it.isBlank() }) "RANDOM()"
            else throw RuntimeException("translate: rand 带种子参数无法等价转译: $raw").also { log(it.message) }
        }
        // Date / time functions without arguments → simple regex.
        s = Regex("(?i)\\bcurrent_date\\(\\)").replace(s, "date('now','localtime')")
        s = Regex("(?i)\\bcurdate\\(\\)").replace(s, "date('now','localtime')")
        s = Regex("(?i)\\bnow\\(\\)").replace(s, "datetime('now','localtime')")
        s = Regex("(?i)\\bcurrent_timestamp\\(\\)").replace(s, "datetime('now','localtime')")  // MySQL current_timestamp → local time
        // locate(substr, str) = sqlite instr(str, substr).
        s = rewriteFunc(s, "locate") { a ->
            if (a.size == 2) "instr(${a[1]}, ${a[0]})"
            else throw RuntimeException("translate: locate 仅支持两参形式: $raw")
                .also { log("translate: locate 仅支持两参形式（三参带起始位置无法等价转译）: $raw") }
        }
        // group_concat(col [ORDER BY ...] SEPARATOR 'x') → sqlite group_concat(col, 'x' [ORDER BY ...]).
        s = rewriteGroupConcat(s)
        // Unsupported / blacklist → direct throw.
        UNSUPPORTED.firstOrNull { s.contains(it, ignoreCase = true) }?.let {
            throw RuntimeException("translate: 不支持的语法 [$it]，请手工改写: $raw").also { e -> log(e.message) }
        }
        // Leftover scan: MySQL-specific constructs not translated → direct throw (throw rather than pass them through).
        LEFTOVER.firstOrNull { kw ->
            val r = Regex("(?i)$kw").containsMatchIn(s)
            if (r) log("translate: 残留未转译语法 [$kw]: $raw")
            r
        }?.let { throw RuntimeException("translate: 残留未转译语法 [$it]: $raw") }
        return s
    }

    /** date_add/date_sub → datetime(x, 'modifier'). Unit/amount/sign all passed to sqlite modifier accurately. */
    private fun dateShift(args: List<String>, sign: String): String {
        if (args.size < 2)
            throw RuntimeException("translate: date_add/date_sub 缺少 INTERVAL 参数: $args").also { log(it.message) }
        // date_add(t, INTERVAL n quarter/week) → datetime(t, '+3*n months'/'+7*n days').
        val m = Regex("(?i)interval\\s+(['\"]?)(-?\\d+(?:\\.\\d+)?)\\1\\s+(\\w+)").find(args[1])
            ?: throw RuntimeException("translate: 无法解析 interval 表达式: ${args[1]}").also { log(it.message) }
        var n = m.groupValues[2]
        val unit = m.groupValues[3].lowercase()
        val base = INTERVAL_UNITS[unit]
            ?: throw RuntimeException("translate: 不支持的 interval 单位 [$unit]: ${args[1]}").also { log(it.message) }
        // Quarter and week are scaled to months and days. INTERVAL 2 quarter becomes 6 months, and
        // INTERVAL 1.5 week becomes 10.5 days, using double arithmetic whenever a decimal point is
        // present.
        INTERVAL_MULT[unit]?.let { k ->
            n = if (!n.contains('.')) (n.toLong() * k).toString() else (n.toDouble() * k).toString()
        }
        // Unify sign: '-' + '-' = '+', '-' + '+' = '-'.
        val negative = n.startsWith("-")
        val abs = if (negative) n.substring(1) else n
        // Both signs are folded into one. For example, date_sub(t, INTERVAL -2 day) has a negative
        // amount with sign "-", giving '+2 days'. date_add(t, INTERVAL -2 day) gives '-2 days'.
        val finalSign = if (negative == (sign == "-")) "+" else "-"
        return "datetime(${args[0]}, '$finalSign$abs $base')"
    }

    /** MySQL date_format format string (quoted literal) → sqlite strftime format; unsupported specifiers (no equivalent) → direct throw. */
    private fun mysqlFmtToSqlite(fmt: String): String {
        // The format must be a single quoted literal with matching quotes. A column or expression
        // as the format is rejected.
        val f = fmt.trim()
        if (f.length < 2 || (f.first() != '\'' && f.first() != '"') || f.last() != f.first())
            throw RuntimeException("translate: 无法解析 date_format 格式串: $fmt").also { log(it.message) }
        val q = f.first()
        val inner = f.substring(1, f.length - 1)
        val escaped = inner.replace("%%", "\u0000")   // Temporarily mask escaped %% so they don't interfere with format-char detection/replacement.
        MYSQL_ONLY_FMT.firstOrNull { escaped.contains("%$it") }?.let {
            throw RuntimeException("translate: date_format 不支持的格式符 %$it（SQLite 无等价表达）: $fmt").also { e -> log(e.message) }
        }
        // Order matters: %M becomes %B before %i becomes %M, so a minute specifier is never turned
        // into a month name.
        val s = escaped
            .replace("%W", "%A")      // 星期名
            .replace("%M", "%B")      // 月份名
            .replace("%i", "%M")      // 分钟
            .replace("%s", "%S")      // 秒
            .replace("%T", "%H:%M:%S") // 时间
            .replace("%y", "%Y")      // 2 位年
            .replace("%u", "%W")      // 周编号
            .replace("%F", "%Y-%m-%d") // ISO 日期
            .replace("\u0000", "%%")  // restore escaped %%
        // The original quote character is kept around the converted format.
        return "$q$s$q"
    }

    /**
     * Precise function-call matching + replacement: find "name(" ignoring case, match close paren by depth
     * (respecting quotes), split args with top-level split, pass the trimmed args to the handler to get replacement content.
     * Nested function arguments are kept whole.
     */
    private fun rewriteFunc(sql: String, name: String, handler: (List<String>) -> String): String {
        val pat = Regex("(?i)\\b$name\\s*\\(")
        var s = sql
        var m = pat.find(s)
        while (m != null) {
            // The match ends on "(", so open is the index of the call's opening parenthesis.
            val open = m.range.last
            val close = findCloseParen(s, open)
            val args = splitTopLevelArgs(s.substring(open + 1, close)).map { it.trim() }
            val out = handler(args)
            s = s.substring(0, m.range.first) + out + s.substring(close + 1)
            // Rescan from where the replacement starts, so a same-named call left inside the
            // copied arguments is also rewritten; handler output must not re-emit the name, or
            // this loop would not end.
            m = pat.find(s, m.range.first)   // Continue scanning from the start of replacement content, so nested calls of the same function are translated too.
        }
        return s
    }

    /**
     * group_concat: MySQL form (expr [ORDER BY ...] [SEPARATOR 'x']) → sqlite native form.
     * Parse structure by top-level keyword (expr / ORDER BY / SEPARATOR), output `group_concat(expr[, 'sep'][ ORDER BY order])`
     * (sqlite group_concat supports ORDER BY inside the function).
     */
    private fun rewriteGroupConcat(sql: String): String {
        val pat = Regex("(?i)\\bgroup_concat\\s*\\(")
        var s = sql
        var m = pat.find(s)
        while (m != null) {
            val open = m.range.last
            val close = findCloseParen(s, open)
            val args = s.substring(open + 1, close).trim()
            if (args.isEmpty())
                throw RuntimeException("translate: group_concat 缺少参数: $sql").also { log(it.message) }
            // Find top-level ORDER BY / SEPARATOR positions; expr ends at the first of them.
            val iOrder = findTopLevelKeyword(args, "order by")
            val iSep = findTopLevelKeyword(args, "separator")
            // The expression ends at whichever top-level keyword comes first, or at the end of the
            // arguments when neither is present.
            val cutoff = listOf(iOrder, iSep).filter { it >= 0 }.minOrNull() ?: args.length
            val expr = args.substring(0, cutoff).trim()
            val orderByPart = if (iOrder >= 0)
                // ORDER BY runs up to SEPARATOR only if SEPARATOR follows it; otherwise it runs to
                // the end.
                args.substring(iOrder + "order by".length, if (iSep > iOrder) iSep else args.length).trim()
            else null
            var sepArg: String? = null
            if (iSep >= 0) {
                val rest = args.substring(iSep + "separator".length).trim()
                val q = rest.firstOrNull()
                if (rest.length >= 2 && (q == '\'' || q == '"') && rest.last() == q) {
                    val body = rest.substring(1, rest.length - 1)
                    // The result is always emitted inside single quotes. A double-quoted body has
                    // "" unescaped and ' doubled so it stays a valid single-quoted literal.
                    sepArg = when (q) {
                        '\'' -> body     // '' inside single quotes = quote char itself, keep as is for single-quote literal
                        else -> body.replace("\"\"", "\"").replace("'", "''")
                    }
                } else
                    throw RuntimeException("translate: 无法解析 group_concat 的 SEPARATOR 参数: $sql")
                        .also { log("translate: 无法解析 group_concat 的 SEPARATOR 参数（需为引号包裹的字符串字面量）: $sql") }
            }
            // MySQL's multi-column group concat cannot be faithfully mapped to sqlite — the 2-arg separator semantics differ.
            if (hasTopLevelComma(expr))
                throw RuntimeException("translate: group_concat 多列拼接无法等价转译: $sql")
                    .also { log("translate: group_concat 多列拼接无法等价转译（与 SQLite 两参分隔符语义不同）: $sql") }
            // DISTINCT cannot coexist with SEPARATOR (sqlite requires DISTINCT aggregation to have exactly 1 argument).
            if (sepArg != null && Regex("(?i)\\bdistinct\\b").containsMatchIn(expr))
                throw RuntimeException("translate: group_concat 的 DISTINCT 与 SEPARATOR 不能共存: $sql")
                    .also { log("translate: group_concat 的 DISTINCT 与 SEPARATOR 不能共存（SQLite 要求 DISTINCT 聚合只有一个参数）: $sql") }
            val newCall = buildString {
                append("group_concat(").append(expr)
                if (sepArg != null) append(", '").append(sepArg).append("'")
                if (orderByPart != null) append(" ORDER BY ").append(orderByPart)
                append(")")
            }
            s = s.substring(0, m.range.first) + newCall + s.substring(close + 1)
            // Continue scanning after the replacement (the replacement itself is a group_concat call).
            m = pat.find(s, m.range.first + newCall.length)
        }
        return s
    }

    /** Find keyword position at top level (respecting parens / quotes) in string (case-insensitive, whole word), none → -1. */
    private fun findTopLevelKeyword(s: String, keyword: String): Int {
        val pat = Regex("(?i)\\b${Regex.escape(keyword)}\\b")
        var m = pat.find(s)
        while (m != null) {
            if (isTopLevel(s, m.range.first)) return m.range.first
            // Resuming after the previous match avoids finding the same occurrence again.
            m = pat.find(s, m.range.last)   // Continue scanning after previous keyword.
        }
        return -1
    }

    /** Whether pos position (0-based) in s is at paren level 0 and outside quotes (only determined by the characters before). */
    private fun isTopLevel(s: String, pos: Int): Boolean {
        var depth = 0
        var quote: Char? = null
        for (i in 0 until pos) {
            val c = s[i]
            when {
                quote != null -> if (c == quote) quote = null
                // Backticks count as quotes, so identifiers quoted with them never affect depth or
                // splitting. Quote state only ends on the same character that opened it.
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> depth--
            }
        }
        // Only the characters before pos are scanned. A keyword inside a nested call or a literal
        // reports false.
        return quote == null && depth == 0
    }

    /** Whether the string contains any top-level comma (comma outside parens / quotes) — used to guard multi-column group concat. */
    private fun hasTopLevelComma(s: String): Boolean {
        var depth = 0
        var quote: Char? = null
        for (c in s) {
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> depth--
                c == ',' && depth == 0 -> return true
            }
        }
        return false
    }

    /** From open (index of '(' in s) match the corresponding ')' by depth (skip quoted content), return index in s; none → throw. */
    private fun findCloseParen(s: String, open: Int): Int {
        // Depth starts at 0 and the '(' at open raises it to 1, so the return fires on its
        // matching ')'.
        var depth = 0
        var quote: Char? = null
        for (i in open until s.length) {
            val c = s[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> { depth--; if (depth == 0) return i }
            }
        }
        // Reached when the opening parenthesis is never balanced before the end of the text.
        throw RuntimeException("translate: 括号不配对: $s").also { log(it.message) }
    }

    /** Split content inside parens by top-level commas (no split inside nested parens / quotes, nested functions/subqueries kept intact). */
    private fun splitTopLevelArgs(inner: String): List<String> {
        val result = ArrayList<String>()
        var depth = 0
        var quote: Char? = null
        var start = 0
        for (i in inner.indices) {
            val c = inner[i]
            when {
                quote != null -> if (c == quote) quote = null
                c == '\'' || c == '"' || c == '`' -> quote = c
                c == '(' -> depth++
                c == ')' -> depth--
                c == ',' && depth == 0 -> { result.add(inner.substring(start, i)); start = i + 1 }
            }
        }
        // The trailing piece is always added, so empty parentheses produce one empty string rather
        // than an empty list.
        result.add(inner.substring(start))
        return result
    }

}
