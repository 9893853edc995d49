/*
 * Holds the settings for the rule98 ERP code scan, plus the checks that decide whether a scan
 * proceeds: skip cells marked unknown, require an accepted pallet weight, and match box code
 * prefixes. Instances come from one shared CachedRuleList held by the companion object.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule98

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

class Rule98ScanERPCode: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String? = null
    /**
     * 识别到下面的相关信息则跳过ERP编码扫描
     */
    var unknownCells= listOf("UNKNOWN")
    /**
     * ERP感应码的前缀特征码
     */
    var boxCodePrefix = listOf("LX", "BOX")
    /**
     * ERP感应码的分隔字符
     */
    var codeSplitter = ";"

    var allowEmptyERPCode = false

    /**
     * 为false时托盘重量要大于零才能扫描ERP
     * 如果有取空托盘情况，则必须放开这些限制
     */
    var allowZeroPalletWeight = true

    var wmsHost: String? = null
    var wmsPort: Int = 0
    var wmsUrl: String? = null

    /**
     * 同一个机器人同一任务重复请求的间隔
     * 这个缓存会有自动过期时间，超过这个时间，新的缓存可以替换旧缓存
     */
    var minRequestSeconds = 15L
    var caller: String? = null

    fun isUnknownCell(cell: String?): Boolean {
        // Substring match, not equality: any cell containing UNKNOWN matches, and a null cell
        // never does.
        return unknownCells.any{ cell?.contains(it)  == true}
    }

    /**
     * 托盘重量有效判断
     * @return 如果托盘已经可以扫描，则返回true
     */
    fun isValidPalletWeight(weightStatus: Int, palletWeight: Int): Boolean {
        // Any status other than 1 rejects the weight whatever its value.
        if (weightStatus != 1) return false

        // With the default true, weight 0 passes but -1 fails; with false, only 1 and above pass.
        return if (allowZeroPalletWeight) {
            palletWeight >= 0
        } else {
            palletWeight > 0
        }
    }



    fun matchBoxCode(code: String?): Boolean {
        // Prefix match: BOX123 matches, XBOX does not, and null never matches.
        return boxCodePrefix.any {code?.startsWith(it) == true}
    }

    companion object {
        private val cachelist = CachedRuleList("rule98", Rule98ScanERPCode::class.java)

        fun getCachelist(): CachedRuleList<Rule98ScanERPCode> {
            return cachelist
        }
    }
}
