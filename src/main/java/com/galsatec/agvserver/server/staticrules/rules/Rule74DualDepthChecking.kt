/*
 * Holds rule 74's dual-depth settings: WMS name and API, mode, relocate API and a relocate field
 * mapping, with all records kept in a cached list. Its helpers tell whether the backfill-deep mode
 * is set, which key-to-alias mapping applies, and whether the WMS target is local.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.rule74.RelocateKeyAlias

/**
 * 规则 74：双深度检测
 */
class Rule74DualDepthChecking : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var wmsname: String? = null
    var wmsapi: String? = null
    var mode: String? = null
    var relocateapi: String? = null
    var relocateFieldMapping: List<RelocateKeyAlias> = emptyList()

    /**
     * The mode is trimmed and compared ignoring case, so " BackfillDeep " matches; a null mode
     * gives false.
     */
    fun isBackfillDeepMode(): Boolean = mode?.trim().equals(MODE_BACKFILL_DEEP, ignoreCase = true)

    fun resolvedRelocateFieldMapping(): List<RelocateKeyAlias> {
        // Entries with a blank key or alias are dropped; the defaults are used only when nothing
        // remains and are never merged with a partial configured list.
        val mapping = relocateFieldMapping.filter { it.key.isNotBlank() && it.alias.isNotBlank() }
        return mapping.ifEmpty { DEFAULT_RELOCATE_FIELD_MAPPING }
    }

    fun isLocalhost(): Boolean {
        // A WMS name of "rcs" in any letter case counts as local on its own; otherwise the name or
        // API must contain "localhost" in any case, and null values never match.
        if ("rcs".equals(wmsname, ignoreCase = true)) return true
        return listOf(wmsname, wmsapi).any { value ->
            value?.contains("localhost", ignoreCase = true) == true
        }
    }

    companion object {
        const val MODE_INPLACE = "inplace"
        const val MODE_BACKFILL_DEEP = "backfillDeep"

        const val F_CALLER = "caller"
        const val F_RELOCATE_TYPE = "relocateType"
        const val F_CONTAINER_CODE = "containerCode"
        const val F_FROM_LOCATION = "fromLocationCode"
        const val F_TO_LOCATION = "toLocationCode"
        const val F_AGV_CODE = "agvCode"
        const val F_TASK_ID = "taskId"
        const val F_RELATED_TASK_ID = "relatedTaskId"

        /**
         * Each default alias is the same field name with its first letter in upper case.
         */
        val DEFAULT_RELOCATE_FIELD_MAPPING: List<RelocateKeyAlias> = listOf(
            RelocateKeyAlias(F_CALLER, "Caller"),
            RelocateKeyAlias(F_RELOCATE_TYPE, "RelocateType"),
            RelocateKeyAlias(F_CONTAINER_CODE, "ContainerCode"),
            RelocateKeyAlias(F_FROM_LOCATION, "FromLocationCode"),
            RelocateKeyAlias(F_TO_LOCATION, "ToLocationCode"),
            RelocateKeyAlias(F_AGV_CODE, "AgvCode"),
            RelocateKeyAlias(F_TASK_ID, "TaskId"),
            RelocateKeyAlias(F_RELATED_TASK_ID, "RelatedTaskId")
        )

        val cachedlist = CachedRuleList("rule74", Rule74DualDepthChecking::class.java)
    }
}
