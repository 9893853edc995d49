/*
 * Gson-deserialized container report that can be checked for required fields and converted into a
 * ContinuingBoxInfo for continuous pick-up and delivery.
 */
package com.galsatec.agvserver.server.continuing

import com.google.gson.annotations.SerializedName

class ContainerInfo {
    /**
     * The alternate names let Gson accept differently cased keys when reading JSON.
     */
    @SerializedName(value = "containerCode", alternate = ["ContainerCode"])
    var containerCode: String? = null // 容器编号

    @SerializedName(value = "locationCode", alternate = ["LocationCode"])
    var locationCode: String? = null //当前货位

    @SerializedName(value = "taskId", alternate = ["TaskId", "task_id", "taskID", "TaskID"])
    var taskId:Long = 0L //登记任务id

    @SerializedName(value = "iBoxCode", alternate = ["IBoxCode", "IBOXCode", "ibox_code"])
    var iBoxCode: String? = null //ICode

    /**
     * iBoxCode is not checked here.
     */
    fun validate() : Boolean {
        if(containerCode.isNullOrBlank()) return false
        if(locationCode.isNullOrBlank()) return false
        // A missing taskId keeps the default 0 and so fails validation.
        if(taskId <= 0L) return false
        return true
    }

    /**
     * The location becomes cellalias and the task id becomes rgstaskid. iBoxCode is not carried
     * over.
     */
    fun toBoxInfo() : ContinuingBoxInfo {
        return ContinuingBoxInfo().apply {
            this.boxcode = this@ContainerInfo.containerCode
            this.cellalias = this@ContainerInfo.locationCode
            this.rgstaskid = this@ContainerInfo.taskId
        }
    }
}
