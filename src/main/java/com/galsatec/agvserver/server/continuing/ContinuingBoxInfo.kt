package com.galsatec.agvserver.server.continuing

/**
 * 连续取货送货的料箱信息
 */
class ContinuingBoxInfo
{
    var cellalias: String? = null //料箱位置
    var boxcode: String? = null //料箱唯一标识
    var rgstaskid: Long = 0 //比较时使用，登记料箱的任务id

    // The key is built from boxcode and rgstaskid only, so the same box at two cells gives the
    // same key. For example, "B1" with rgstaskid 12 gives "B1:12", and a null boxcode gives
    // "null:12".
    fun key() : String {
        return "$boxcode:$rgstaskid"
    }

    override fun toString(): String {
        return "ContinuingBoxInfo(cellalias=$cellalias, boxcode=$boxcode, rgstaskid=$rgstaskid)"
    }
}
