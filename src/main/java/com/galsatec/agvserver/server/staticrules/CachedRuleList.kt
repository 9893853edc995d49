/*
 * Caches the enabled rules of one rule number as objects of type T and serves them by scene.
 * bysceneid compares the DAO's reload flag with the last one seen and reloads the whole list when
 * they differ. String-content rules are created with a no-argument constructor, and all others are
 * parsed from JSON content with Gson; every item gets its source row as ruleinfo.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper

class CachedRuleList<T : IHavingRuleinfo>(
    val ruleno: String,
    val tclass: Class<T>
) {
    /**
     * Starts at -1 so that the first call loads the rules.
     */
    @Volatile
    private var reloadflag = -1L

    @Volatile
    private var cachedlist = listOf<T>()

    private fun info(method:String, msg:Any?="begin"){
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName,method,msg)
    }


    fun bysceneid(sceneid: Long): List<T> {

        val currflag = IMapRulesDAO.instance().reloadflag()
        if (reloadflag != currflag) {
            reloadflag = currflag
            // Every scene's rules are loaded; sceneid is used here only in warning logs.
            cachedlist = this.reload(sceneid)
        }

        // Scene 0 returns a copy of every cached rule.
        if (sceneid == 0L) {
            return cachedlist.toList()
        }

        // Rules whose ruleinfo is null never match a scene.
        return cachedlist.filter { it->it.ruleinfo?.sceneid == sceneid  }

    }

    private fun bysceneidLog(str:String){
        info("bysceneid",str)
    }
    companion object{
        // 内容直接作为字符串使用、不做 JSON 解析的规则
         val STRING_CONTENT_RULES = arrayOf(
             "rule55" ,
             "rule57"
         )
    }

    fun isStringContent(rule: MapRules): Boolean {

        return STRING_CONTENT_RULES.any { it.equals(rule.ruleno, ignoreCase = true) }

    }


    private fun reload(sceneid: Long): List<T> {

        // Rows that are disabled or have blank content are dropped before the rule number is
        // compared, ignoring case.
        return IMapRulesDAO.instance().loadall()
            .filter { it.enableflag && !it.content.isNullOrBlank() }       //disable旗标
            .filter { ruleno.equals(it.ruleno, ignoreCase = true) }  //选哪条规则序号
            .mapNotNull {
                // A row that fails to build or parse is logged with its scene and message and then
                // skipped, so one bad row does not stop the others from loading.
                kotlin.runCatching {

                    val item = it.run {
                        // === STRING_CONTENT 分支（无解析，直接存字符串）===
                        if (isStringContent(it)) {
                            // Needs a no-argument constructor on T; the raw text stays in ruleinfo
                            // instead of being parsed.
                            tclass.getDeclaredConstructor().newInstance().also { item ->
                                item.ruleinfo = it
                            }
                        } else {
                            // === GSON 解析分支 ===
                            MagicHelper.gson.fromJson(content, tclass)
                        }
                    }
                    item.also { value -> value.ruleinfo = it }
                }.onFailure {  e->
                    bysceneidLog("WARNING sceneid=${sceneid} e=${e.message} rule=${it} ")  }.getOrNull()
            }

    }

}
