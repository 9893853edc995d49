/*
 * Wraps one numbered batch of parsed trace records, keeping them in order with the first and last
 * at hand and grouping them by scene and timestamp for lookup.
 */
package com.galsatec.agvserver.server.rcs.service.debug

class TraceFile(val fileId: Int, val itemList: List<TraceItem>) {

    var itemMap = mapOf<String, List<TraceItem>>()

    /**
     * Null when the list is empty.
     */
    val first = itemList.firstOrNull()
    val last = itemList.lastOrNull()

    init {
        val map = mutableMapOf<String, MutableList<TraceItem>>()
        itemList.forEach {
            // The key joins scene and time with a comma, e.g. scene 3 at 12:00:01 gives
            // "3,12:00:01"; records sharing it stay in input order.
            val k = keyOf(it.sceneid, it.time)
            val lst = map[k]
            if (lst == null) {
                map[k] = mutableListOf(it)
            }
            else {
                lst.add(it)
            }
        }
        itemMap = map
    }

    companion object {
        fun keyOf(sceneId: Int, time: String): String {
            return "$sceneId,$time"
        }
    }
}
