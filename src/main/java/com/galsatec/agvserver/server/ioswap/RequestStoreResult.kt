/*
 * Holds the reply to a store request, whose nested result says whether a cell can be used.
 */
package com.galsatec.agvserver.server.ioswap

class RequestStoreResult {
    var success = false;
    var message: String? = null;
    var code = 0;
    var result: ResultContent? = null;
    class ResultContent {
        var iBoxResult = false;
        var iBoxCode: String? = null
        var containerCode: String? = null
        var containerSpec: String? = null
        var locationCode: String? = null
        var wait = 0
        var cells = ArrayList<Int>()

        var bakcell: String? = null //如果为备用库位，则不为null

        fun ready(): Boolean{
            // True through either path, e.g. iBoxResult true, wait 2, bakcell set.
            return ibox_ready() || bak_cell_ready()
        }
        fun ibox_ready(): Boolean{
            // E.g. iBoxResult true, wait 0, cells [3] is ready, while wait 1 or empty cells is
            // not.
            return this.iBoxResult && this.wait == 0 && this.cells.isNotEmpty()
        }

        fun bak_cell_ready(): Boolean{
            // A blank bakcell counts as absent.
            return this.iBoxResult && !this.bakcell.isNullOrBlank()
        }

        override fun toString(): String {
            return "ResultContent(iBoxResult=$iBoxResult, iBoxCode=$iBoxCode, containerCode=$containerCode, containerSpec=$containerSpec, locationCode=$locationCode, wait=$wait, cells=$cells)"
        }

    }
}
