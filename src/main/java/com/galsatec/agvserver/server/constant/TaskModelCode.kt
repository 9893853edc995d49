/*
 * Enum of task modes, each with a wire code, a Chinese label and three boolean flags. Lookup by
 * code goes through ofcode, which never returns null. Among the entries, only unknown has dutyflag
 * false and innerflag true.
 */
package com.galsatec.agvserver.server.constant

//任务模式
enum class TaskModelCode (val code:String, val label:String, val dutyflag:Boolean, val innerflag:Boolean, val respectedflag:Boolean) {
    unknown("unknown", "未知任务",false, true, false),
    transfer("transfer", "移动货架",true, false, false),
    manualnavigate("manual-navigate", "手动导航",true, false, true),
    batchpicking("batch-picking", "批量捡选",true, false, false),
    charging("charging", "充电",true, false, true),
    parking("parking", "泊车",true, false, false),
    sequencein("sequence-in","批出入库",true, false, false),
    batteryreplacing("batteryreplacing", "换电",true, false, true),
    cellcounting("cellcounting", "料箱盘点",true, false, false),
    ioswap("ioswap", "出入交换",true, false, false),
    pipeline("pipeline", "自由编排运单",true, false, false);

    companion object {
        /**
         * 通过任务模式代码查找任务模式枚举
         */
        fun ofcode(code: String?) : TaskModelCode
        {
            // Null, empty and whitespace-only codes all map to unknown.
            if (code.isNullOrBlank()) return unknown
            // The match is on the code string, not the enum name. For example, "manual-navigate"
            // gives manualnavigate, while "manualnavigate" falls through to unknown.
            return values().firstOrNull { it.code == code }?: unknown
        }
    }
}
