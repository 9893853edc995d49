/*
 * Holds the outcome of a command run for a robot: robot and task ids, the command text, status and
 * result codes, error text, parameter strings and time fields. Every field is mutable and has a
 * default, so an instance can be created empty and then filled field by field.
 */
package com.galsatec.agvserver.server.model

import com.galsatec.common.Helpers

/**
 * 指令执行结果
 */
class CommandResultMsg{
    /**小车编号*/
    var robotId: Long = 0
    /**任务编号*/
    var taskNo: Long = 0
    /**命令*/
    var cmd: String? = null
    /**状态代码*/
    var statusCode: Int = 0
    /**结果代码*/
    var resultCode: Int =0
    /**错误信息*/
    var errMsg: String? = null
    /**参数列表*/
    var paramlist: MutableList<String> = mutableListOf()
    /**创建时间*/
    var createTime: String? = null
    /**更新时间*/
    var updateTime: String? = null
    /**时间戳*/
    var timestamp: Long = Helpers.timestamp()

    /**
     * Prints every field, the parameter list included, so a logged result shows its full state;
     * null text fields print as null.
     */
    override fun toString(): String {
        return "CommandResultMsg(robotId=$robotId, taskNo=$taskNo, cmd=$cmd, statusCode=$statusCode, resultCode=$resultCode, errMsg=$errMsg, paramlist=$paramlist, createTime=$createTime, updateTime=$updateTime, timestamp=$timestamp)"
    }
}
