/*
 * Mutable status of one cell: a requested set with its time, and takable and putable maps of Long
 * values by string key.
 */
package com.galsatec.agvserver.server.ioswap

data class IOCellStatus(
    val cellname: String,
    @Volatile var requestedset: MutableSet<String?> = mutableSetOf(),
    @Volatile var requestedtime: Long = 0,
    @Volatile var takablemap: MutableMap<String, Long> = mutableMapOf(),
    @Volatile var putablemap: MutableMap<String, Long> = mutableMapOf(),
) {
    companion object {
        /**
         * For iboxno 3 and cellno 5 this gives ibox3-5.
         */
        fun keyof(iboxno: String, cellno: Int): String {
            return "ibox${iboxno}-${cellno}"
        }
    }

}
