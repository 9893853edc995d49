/*
 * Maps one pallet_turn_log row; toCreateTurnAroundTask fills only itemid, src, dst, box and wmsid.
 */
package com.galsatec.agvserver.server.palletturn

import java.time.LocalDateTime

class PalletTurnLog{

    var itemid: Long = 0
    var wmsid: Long = 0
    var sceneid:Long = 0
    var box: String = ""
    var src: String = ""
    var dst: String = ""
    var zonename: String? = null
    var poolname: String? = null
    var createTime: LocalDateTime? = null
        private set
    
}
