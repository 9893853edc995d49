package com.galsatec.agvserver.server.ibox

import com.galsatec.agvserver.server.rgs.BasicRGSResult

/*
{
  "result": {
    "iBoxCode": "00",
    "containerCodes": [
      {
        "containerCode": "cc100",
        "containerSpec": "c",
        "rgsTaskId": 59813711,
        "emptyFlag": true,
        "locationCode": "B3",
        "taskError": "0",
        "message": "请求响应示例（成功或失败）"
      },
      {
        "containerCode": "cc101",
        "containerSpec": "c",
        "rgsTaskId": 59813712,
        "emptyFlag": true,
        "locationCode": "B2",
        "taskError": "-10023",
        "message": "请求响应示例（成功或失败）"
      }
    ],
    "errorContainerCodes": [
      {
        "containerCode": "ccxx",
        "containerSpec": "4",
        "rgsTaskId": 59813646,
        "emptyFlag": true,
        "locationCode": "01",
        "taskError": "-10004",
        "message": "没有诶储位信息"
      }
    ],
    "command": "get small",
    "cell": 8530990
  },
  "iBoxResult": "0"
}
*/
class IBOXRequestDeliversResult : BasicRGSResult() {
    /**
     * Null when the response carries no result object.
     */
    var result :DeliversResult ? = null

        /**
         * True only when containerCodes holds at least one entry; errors alone do not count.
         */
        fun takable() = result?.containerCodes?.isNotEmpty() == true

    class DeliversResult {
        var iBoxCode: String ?= null
        var containerCodes:ArrayList<ContainerEntry> ? = null
        var errorContainerCodes:ArrayList<ContainerEntry> ? = null
        var command:String ? = null
        /**
         * Defaults to 0 when absent from the response.
         */
        var cell:Long = 0
        /**
         * In the sample response iBoxResult sits beside result, not inside it, so this field stays
         * null there.
         */
        var iBoxResult:String ? = null
    }

    class ContainerEntry {
        var containerCode: String ? = null
        var containerSpec: String ? = null
        var rgsTaskId:Long =0
        var emptyFlag:Boolean= false
        var locationCode: String ? = null
        var taskError: String ? = null
        var message: String ? = null
        /**
         * Null, blank or "0" count as success; any other code, such as "-10023", is a failure.
         */
        fun failed() = !taskError.isNullOrBlank() && (taskError != "0")
        fun succeeded() = !failed()
    }

}
