package com.galsatec.agvserver.server.staticrules.rule74

/**
 * 双排深货位盘点建议动作编码（约定文本取值）。<br>
 *
 * <ul>
 *   <li>缺箱倒垛：{@link #RETURN_OUTER}。</li>
 *   <li>自动补箱后：{@link #BACKFILL_DEEP}。</li>
 * </ul>
 */
object DualDepthSuggestedAction {

    /**
     * 将"远端空货位"上的外侧箱返回"近端空货位"。<br>
     */
    const val RETURN_OUTER: String = "ReturnOuter"

    /**
     * 将"外侧箱（由外向内）"补到"内侧货位（由内向外）"。<br>
     */
    const val BACKFILL_DEEP: String = "BackfillDeep"

    /**
     * 缺箱倒垛。<br>
     */
    fun isReturnOuter(value: String?): Boolean =
        RETURN_OUTER.equals(value?.trim()?.toString(), ignoreCase = true)

    /**
     * 自动补箱。<br>
     */
    fun isBackfillDeep(value: String?): Boolean =
        BACKFILL_DEEP.equals(value?.trim()?.toString(), ignoreCase = true)
}
