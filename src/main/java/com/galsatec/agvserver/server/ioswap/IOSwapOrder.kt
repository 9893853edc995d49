package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.domain.TaskInfo

/**
 * @desc    收发货中心内部流转单据
 */
data class IOSwapOrder(val taskinfo: TaskInfo) {
};
