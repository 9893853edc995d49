/*
 * Builds a flat snapshot of a swap box for pub/sub messages: of copies the box's code, task id,
 * empty flag and spec, and adds the order number and bill id only when a task is given.
 */
package com.galsatec.agvserver.server.pubsub.model.share

import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.ioswap.IOSwapBox

class BoxInfo {
    var boxcode: String? = null;	//箱码
    var wmstaskid: Long = 0;	//任务id
    var emptyflag: Boolean =   false;	//empty_flag 是否空箱
    var boxspec: String? = null //规格
    var orderno: String? = null
    var billId: Long = 0; //任务单id

    override fun toString(): String {
        return "BoxInfo(boxcode=$boxcode, wmstaskid=$wmstaskid, emptyflag=$emptyflag, boxspec=$boxspec, billId=$billId)"
    }



    companion object {

        /**
         * Without a task, orderno stays null and billId keeps its default 0.
         */
        fun of(box: IOSwapBox, task: TaskInfo? = null): BoxInfo {
            val que = BoxInfo();

            que.boxcode = box.boxcode;
            que.wmstaskid = box.rgstaskid;
            que.emptyflag = box.emptyflag;
            que.boxspec = box.boxspec;
            if (null != task) {
                que.orderno = task.orderno
                que.billId = task.taskId
            }


            return que;
        }
    }
}
