/*
 * Pairs a robot with a list of IOSwapBox entries; both fields are read-only.
 */
package com.galsatec.agvserver.server.event

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403

data class AfterMergedNewBoxesEvent (
    val robot:SmartAgv2403,
    val boxes:List<IOSwapBox>
){

}
