/*
 * Builds SQL fragments for whichever database RCSEnv.RCS_DATABASE_TYPE names: date formatting,
 * string search, null fallback, string aggregation, paging, number formatting, identifier quoting
 * and random ordering. Every builder asks the is_* checks in a fixed order and returns the first
 * matching dialect's text. When no dialect matches, it throws RuntimeException, so an unrecognised
 * type fails while the query is being built rather than at the database. The type string is read
 * again on every call and never cached. asBean stands apart: it turns a row map into a typed
 * object through Jackson after turning date values into strings.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.common.time.DateExtention
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * DBMS CHEAT
 */
object SQLHelper {
    /**
     * Matching is a case-insensitive substring test, so a value such as "MySQL8" also counts;
     * because builders test mysql first, a string containing two dialect names resolves to the
     * earlier branch.
     */
    fun is_mysql() = RCSEnv.RCS_DATABASE_TYPE.contains("mysql", ignoreCase = true)

    fun is_sqlserver() = RCSEnv.RCS_DATABASE_TYPE.contains("sqlserver", ignoreCase = true)

    fun is_oracle() = RCSEnv.RCS_DATABASE_TYPE.contains("oracle", ignoreCase = true)

    fun is_pgsql() = RCSEnv.RCS_DATABASE_TYPE.contains("pgsql", ignoreCase = true)

    fun is_sqlite() = RCSEnv.RCS_DATABASE_TYPE.contains("sqlite", ignoreCase = true)

    /**
     * The column text is pasted in verbatim, so any SQL expression works; for example
     * format_date("created") on SQLite gives strftime('%Y-%m-%d', created).
     */
    fun format_date(column: String): String {
        return if (is_mysql()) {
            "DATE_FORMAT($column, '%Y-%m-%d')"
        } else if (is_sqlserver()) {
            "FORMAT($column, 'yyyy-MM-dd')"
        } else if (is_oracle()) {
            "TO_CHAR($column, 'YYYY-MM-DD')"
        } else if (is_pgsql()) {
            "TO_CHAR($column, 'YYYY-MM-DD')"
        } else if (is_sqlite()) {
            "strftime('%Y-%m-%d', $column)"
        } else {
            throw RuntimeException("unknown database type")
        }
    }

    /**
     * The month key has no separator, just four year digits then two month digits, so it groups
     * and sorts correctly as plain text.
     */
    fun format_month(column: String): String {
        return if (is_mysql()) {
            "DATE_FORMAT($column, '%Y%m')"
        } else if (is_sqlserver()) {
            "FORMAT($column, 'yyyyMM')"
        } else if (is_oracle()) {
            "TO_CHAR($column, 'YYYYMM')"
        } else if (is_pgsql()) {
            "TO_CHAR($column, 'YYYYMM')"
        } else if (is_sqlite()) {
            "strftime('%Y%m', $column)"
        } else {
            throw RuntimeException("unknown database type")
        }
    }

    fun format_time(column: String): String {
        return if (is_mysql()) {
            "DATE_FORMAT($column, '%Y-%m-%d %H:%i:%s')"
        } else if (is_sqlserver()) {
            "FORMAT($column, 'yyyy-MM-dd HH:mm:ss')"
        } else if (is_oracle()) {
            "TO_CHAR($column, 'YYYY-MM-DD HH24:MI:SS')"
        } else if (is_pgsql()) {
            "TO_CHAR($column, 'YYYY-MM-DD HH24:MI:SS')"
        } else if (is_sqlite()) {
            "strftime('%Y-%m-%d %H:%M:%S', $column)"
        } else {
            throw RuntimeException("unknown database type")
        }
    }

    /**
     * Only the function name is returned, and Oracle and PostgreSQL throw; the caller builds the
     * arguments, and SQLite's instr takes the searched string first while LOCATE and CHARINDEX
     * take the substring first.
     */
    fun locate(): String {
        return if (is_mysql()) {
            "LOCATE"
        } else if (is_sqlserver()) {
            "CHARINDEX"
        } else if (is_sqlite()) {
            "instr"
        } else {
            throw RuntimeException("unsupported database type")
        }
    }

    /**
     * Property form of locate(), evaluated on each read so it follows the current database type.
     */
    val LOCATE get() = locate()

    /**
     * POSITION('拿' IN offer_captain)
     * POSITION(substring, string)
     */
    val POSITION: String
        get() {
            // Oracle is not covered and throws; SQLite maps to instr, whose call takes (string,
            // substring) rather than the POSITION substring IN string form.
            return if (is_mysql()) {
                "POSITION"
            } else if (is_sqlserver()) {
                "POSITION"
            } else if (is_pgsql()) {
                "POSITION"
            } else if (is_sqlite()) {
                "instr"
            } else {
                throw RuntimeException("unsupported database type")
            }
        }

    /**
     * Oracle, SQL Server and PostgreSQL lack IFNULL, so COALESCE is used for them.
     */
    fun ifnull(): String {
        return if (is_mysql()) {
            "IFNULL"
        } else if (is_sqlserver()) {
            "COALESCE"
        } else if (is_oracle()) {
            "COALESCE"
        } else if (is_pgsql()) {
            "COALESCE"
        } else if (is_sqlite()) {
            "IFNULL"
        } else {
            throw RuntimeException("unsupported database type")
        }
    }

    val IFNULL get() = ifnull()

    /**
     * JvmOverloads lets Java callers omit orderby and separator. Only MySQL, Oracle and PostgreSQL
     * apply orderby; SQL Server and SQLite ignore it. A blank separator drops the SEPARATOR clause
     * on MySQL and falls back to ',' elsewhere. Example: group_concat("name", "id", "|") gives
     * GROUP_CONCAT(name ORDER BY id SEPARATOR '|') on MySQL and STRING_AGG(name, '|' ORDER BY id)
     * on PostgreSQL.
     */
    @JvmOverloads
    fun group_concat(column: String, orderby: String? = null, separator: String? = ","): String {
        return if (is_mysql()) {
            "GROUP_CONCAT($column${if (orderby.isNullOrBlank()) "" else " ORDER BY $orderby"}${if (separator.isNullOrBlank()) "" else " SEPARATOR '$separator'"})"
        } else if (is_sqlserver()) {
            "STRING_AGG($column, '${if (separator.isNullOrBlank()) "," else separator}')"
        } else if (is_oracle()) {
            "LISTAGG($column, '${if (separator.isNullOrBlank()) "," else separator}')${if (orderby.isNullOrBlank()) "" else " WITHIN GROUP (ORDER BY $orderby)"}"
        } else if (is_pgsql()) {
            "STRING_AGG($column, '${if (separator.isNullOrBlank()) "," else separator}'${if (orderby.isNullOrBlank()) "" else " ORDER BY $orderby"})"
        } else if (is_sqlite()) {
            "GROUP_CONCAT($column, '${if (separator.isNullOrBlank()) "," else separator}')"
        } else {
            throw RuntimeException("unsupported database type")
        }
    }

    //segment读取
    // mysql:
    // select * from table limit offset,rows 或者言 limit rows offset offset

    /**
     * limit(0, 100)
     * 从0开始读取100条数据
     *
     * limit(n, 100)
     * 从第n行开始读取100条数据
     */
    fun limit(offset: Int, rows: Int): String {
        // offset is the number of rows skipped and rows is the page size. limit(20, 10) yields
        // LIMIT 10 OFFSET 20 on MySQL, PostgreSQL and SQLite, and OFFSET 20 ROWS FETCH NEXT 10
        // ROWS ONLY on SQL Server and Oracle, where that clause needs an ORDER BY already in the
        // query.
        return if (is_mysql()) {
            "LIMIT $rows OFFSET $offset"
        } else if (is_sqlserver() || is_oracle()) {
            "OFFSET $offset ROWS FETCH NEXT $rows ROWS ONLY"
        } else if (is_pgsql()) {
            "LIMIT $rows OFFSET $offset"
        } else if (is_sqlite()) {
            "LIMIT $rows OFFSET $offset"
        } else {
            throw RuntimeException("unsupported database type")
        }
    }

    /**
     * digits sets the decimal places. On SQL Server it is clamped to 1..8, so format(x, 0) still
     * builds '0.0' and format(x, 2) builds '0.00'. On SQLite, digits=2 gives printf('%.2f', x).
     * Oracle is not handled and throws.
     */
    fun format(column: String, digits: Int): String {
        return if (is_mysql()) {
            "format($column, $digits)"
        } else if (is_sqlserver()) {
            "format($column, '0.${"0".repeat(digits.coerceIn(1, 8))}')"
        } else if (is_pgsql()) {
            "round($column::decimal(9,3), $digits)::text"
        } else if (is_sqlite()) {
            "printf('%.${digits}f', $column)"
        } else {
            throw RuntimeException("unsupported database type")
        }
    }

    /**
     *   val map=mutableMapOf<String,Any>()
     *             map["tag"]=tag
     *             map["quote"]=quote
     *             map["result"]=result
     *             val tc=SQLHelper.asBean(map, T::class.java)
     */

    fun <T>asBean(map: Map<String, Any?>, clazz: Class<T>, ) : T {
        // A fresh mapper is built on each call and set to skip map keys that have no matching
        // property on clazz.
        val mapper = ObjectMapper()
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        val newmap = mutableMapOf<String,Any>()
        for(e in map){
            // Null entries are dropped, so the target keeps its own default for those fields.
            if (e.value==null) continue;
            // Date values become strings in DateExtention's day and second formats before
            // conversion, so the matching fields on the target must accept those strings.
            if (e.value is LocalDate) {
                newmap.put( e.key,(e.value as LocalDate).format(DateExtention.gFormat2Day))
            }else if (e.value is LocalDateTime) {
                newmap.put( e.key,(e.value as LocalDateTime).format(DateExtention.gFormat2Second))
            }else{
                newmap.put( e.key,e.value!!)
            }
        }
        return mapper.convertValue(newmap, clazz)
    }

    //quotes an identifier for the current database
    fun esc(column: String): String {
        return if (is_mysql()) {
            //编号 `number` varchar(32) DEFAULT '' COMMENT '编号',
            "`$column`"
        } else if (is_sqlserver()) {
            // 01.sqlserver 两边用[]括起来
            //编号 [number] varchar(32) DEFAULT '' COMMENT '编号'
            "[$column]"
        } else if (is_oracle()) {
            //01.两边用""括起来，不支持``哦;
            //02.不支持[]
            "\"$column\""
        } else if (is_pgsql()) {
            "\"$column\""
        } else if (is_sqlite()) {
            "\"$column\""
        } else {
            throw RuntimeException("unsupported database type")
        }
    }

    fun rand(): String {
        //postgresql:  random() or RANDOM()
        //select * from 表 order by 生成的随机数
        return if (is_mysql()) {
            "RAND()"
        } else if (is_sqlserver()) {
            "NEWID()"
        } else if(is_oracle()) {
            "DBMS_RANDOM.RANDOM"
        } else if(is_pgsql()) {
            "RANDOM()"
        }else if(is_sqlite()) {
            "RANDOM()"
        }else {
            throw RuntimeException("unsupported database type")
        }
    }
}
