/*
 * Copies a domain cell's id, name and alias into a plain message object for the pub/sub models,
 * and of builds it from the domain record.
 */
package com.galsatec.agvserver.server.pubsub.model.share

import com.galsatec.agvserver.server.domain.CellInfo as PubCellInfo

class CellInfo {
    var cellid: Long = 0; //库位id
    var cellname: String? = null; //库位名称
    var cellalias: String? = null //别名

    override fun toString(): String {
        return "CellInfo(cellid=$cellid, cellname=$cellname, cellalias=$cellalias)"
    }


    companion object {

        /**
         * Field names differ here, since the domain's aliasname becomes cellalias.
         */
        fun of(it: PubCellInfo): CellInfo {
            val que = CellInfo();

            que.cellid = it.cellid;
            que.cellname = it.cellname;
            que.cellalias = it.aliasname;

            return que;
        }
    }
}
