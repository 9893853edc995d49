/*
 * Contract for continuing data: loads pooling boxes, looks up origin bills for given boxes, and
 * creates bills, with the implementation resolved from Spring.
 */
package com.galsatec.agvserver.server.continuing

import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.magic.MagicHelper

interface IContinuingDataService
{

    fun loadPoolingBoxes(): List<IOSwapBox>

    /**
     * bill order info of well box
     * */
    fun loadOriginBills(boxlist: List<ContinuingBoxInfo>): List<BillInfo>

    /**
     * generate bill for completed
     * */
    fun genNewBill(bill: BillInfo): Long?

    companion object
    {

        fun instance(): IContinuingDataService
        {
            // Looks the bean up on every call; requireNotNull throws IllegalArgumentException if
            // the lookup yields null.
            return MagicHelper.springcontext.getBean(IContinuingDataService::class.java).let { requireNotNull(it) }
        }
    }
}
