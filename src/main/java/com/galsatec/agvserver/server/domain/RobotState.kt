/*
 * A mutable snapshot of one robot's reported status: pose and speeds, battery, chassis and lift
 * state flags with their task numbers and task states, stacking state, errors, weight and VDA
 * fields. The predicate methods compare the chassis and lift flag strings with codes from
 * ChasStateFlag, LiftStateFlag and TaskStateFlag to answer whether the robot is idle, busy, in
 * error, charging or offline. clone copies every field, then gives the copy fresh time stamps, so
 * a copy records when it was made. toMap, toString and toStringShort render the state as a map or
 * as text.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.LiftStateFlag
import com.galsatec.agvserver.server.model.TaskStateFlag
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.BoxCodeList
import com.galsatec.common.Helpers
import kotlin.math.roundToInt

class RobotState {
    var logId: Long =0

    var robotId = 0L
    var session: String? = null
    var power = 0L
    var battery = 0.0
    var linearSpeed = 0.0
    var angularSpeed = 0.0
    var posX = 0.0
    var posY = 0.0
    var chasOrientation = 0.0
    var boardOrientation: Double = 0.0 //货板相对底盘的角度
    var liftPos: Double = 0.0
    var mileage = 0.0
    var taskid = 0L

    //底盘状态
    var chasStateFlag: String? = null

    //底盘任务号
    var chasTaskNo = 0L

    //底盘任务状态
    var chasTaskState: String? = TaskStateFlag.done.code

    //货叉状态
    var liftStateFlag: String? = null
    var liftTaskNo = 0L

    //货叉任务状态
    var liftTaskState: String? = TaskStateFlag.done.code

    //货板条码
    var goodsNo: String? = null

    //载货状态
    var stackingState: String? = null
    var createTime: String? = null
    /**
     * Starts as an empty list rather than null, and clone turns a null list into an empty one, so
     * copies always hold a list.
     */
    var errorList: List<Int>? = emptyList()
    var autoResetPermission = 0
    var palletWeight: Int = 0
    var weightStatus: Int = 0
    var vdaLastNodeId: String? = null
    var vdaMapId: String? = null
    var vdaZoneSetId: String? = null
    var vdaEffectiveTaskNo = 0L
    var vdaAgvThetaRad: Double? = null

    // 参与 lastReceivedCmdNO 计算
    var lastTaskNo = 0L

    /**
     * Set from Helpers.now() when the object is built; clone overwrites it with the time of
     * copying instead of keeping the source's value.
     */
    var timeInMillis = Helpers.now()

    companion object {
        // One shared default instance; its fields are still mutable, so a write through empty is
        // seen by every caller that uses it.
        val empty = RobotState()
    }

    var simuFlag = false

    // 状态创建时的纳秒时间戳
    var timenanos = Helpers.nanos()


    /**
     * Builds a new instance and assigns each field in turn; adding a field to the class means
     * adding it here too, or copies will silently keep the default.
     */
    fun clone(): RobotState {
        val target = RobotState()
        target.logId = logId

        target.robotId = robotId
        target.session = session
        target.power = power
        target.battery = battery
        target.linearSpeed= linearSpeed
        target.angularSpeed= angularSpeed
        target.posX = posX
        target.posY = posY
        target.chasOrientation = chasOrientation
        target.boardOrientation = boardOrientation
        target.liftPos= liftPos
        target.mileage= mileage
        target.taskid= taskid
        target.chasStateFlag= chasStateFlag
        target.chasTaskNo= chasTaskNo
        target.chasTaskState= chasTaskState
        target.liftStateFlag= liftStateFlag
        target.liftTaskNo= liftTaskNo
        target.liftTaskState= liftTaskState
        target.goodsNo= goodsNo
        target.stackingState= stackingState
        target.createTime= createTime
        // Rebuilds the list through an array so the copy holds its own list object rather than the
        // source's.
        target.errorList= errorList?.toTypedArray()?.toList() ?: emptyList()
        target.autoResetPermission= autoResetPermission
        target.palletWeight= palletWeight
        target.weightStatus= weightStatus
        target.simuFlag= simuFlag
        target.vdaLastNodeId = vdaLastNodeId
        target.vdaMapId = vdaMapId
        target.vdaZoneSetId = vdaZoneSetId
        target.vdaEffectiveTaskNo = vdaEffectiveTaskNo
        target.vdaAgvThetaRad = vdaAgvThetaRad
        target.lastTaskNo = lastTaskNo

        // The copy's stamps come from the clock at copy time, not from the source, so they show
        // when the copy was made.
        target.timeInMillis= Helpers.now()
        target.timenanos= Helpers.nanos()

        return target
    }

    /**
     * Positions get three decimals and angles are rounded to whole degrees, e.g. posX=1.23456,
     * chasOrientation=89.6 gives "x=1.235" and "chas=90"; a null stackingState prints as an empty
     * string.
     */
    fun toStringShort(): String {
        return "(x=${"%.3f".format(posX)},y=${"%.3f".format(posY)},chas=${chasOrientation.roundToInt()},board=${boardOrientation.roundToInt()},stack=${stackingState ?: ""})"
    }

    /**
     * True only when both parts are idle; each part also needs its task state to be idle or done,
     * see chasidle and liftidle.
     */
    public fun idle():Boolean {
        return chasidle() && liftidle()
    }

    /**
     * Either part reporting not available is enough; chassis and lift codes come from separate
     * constant sets.
     */
    public fun notavaiable(): Boolean {
        return (chasStateFlag == ChasStateFlag.notavaiable.code
                || liftStateFlag == LiftStateFlag.notavailable.code)
    }

    public fun doing(): Boolean {
        return (chasStateFlag == ChasStateFlag.doing.code
                || liftStateFlag == LiftStateFlag.doing.code)
    }

    public fun flags(): String {
        return "$chasStateFlag/$liftStateFlag"
    }

    public fun error(): Boolean {
        return chasStateFlag == ChasStateFlag.error.code || liftStateFlag == LiftStateFlag.error.code
    }

    /**
     * Both flags are checked against the chassis constant's code, so a lift flag equal to that
     * code also counts.
     */
    public fun batteryreplacing(): Boolean {
        return listOf(chasStateFlag, liftStateFlag).contains(ChasStateFlag.batteryreplacing.code)
    }

    public fun charging(): Boolean {
        return listOf(chasStateFlag, liftStateFlag).contains(ChasStateFlag.charging.code)
    }

    /**
     * Only the chassis flag is consulted here; the lift flag plays no part.
     */
    public fun offline(): Boolean {
        return chasStateFlag == ChasStateFlag.offline.code
    }

    public fun chasidle(): Boolean {
        if (chasStateFlag != ChasStateFlag.idle.code) {
            return false
        }
        // The task state may equal either the idle code or the done code; a null task state fails
        // this check, so the chassis is then not idle.
        if (!listOf(ChasStateFlag.idle.code, TaskStateFlag.done.code).contains(chasTaskState)) {
            return false
        }
        return true
    }

    public fun liftidle(): Boolean {
        if (liftStateFlag != LiftStateFlag.idle.code) {
            return false
        }
        // Same rule as for the chassis: idle or done task state is required, and null fails.
        if (!listOf(LiftStateFlag.idle.code, TaskStateFlag.done.code).contains(liftTaskState)) {
            return false
        }
        return true
    }

    /*
        底盘是否正在执行任务
        */
    public fun chasdoing(): Boolean {
        // Unlike doing(), this ignores the lift, but it is also true when only the task state says
        // doing while the flag does not.
        if (chasStateFlag==ChasStateFlag.doing.code) return true
        if (chasTaskState==TaskStateFlag.doing.code) return true
        return false
    }

    public fun stacklist(): BoxCodeList {
        return BoxCodeList.ofstring(stackingState)
    }

    /** Board 在世界系下的朝向（°） */
    public fun getBoardWorld(chasWorld: Double = this.chasOrientation): Double {
        // Adds the board's angle relative to the chassis onto a chassis heading and normalizes the
        // sum through PointHelper, e.g. 170 + 30 = 200 before normalizing; the default uses the
        // current heading, and callers may pass another one.
        return PointHelper.normalize_degree_m180to180(chasWorld + this.boardOrientation)
    }

    /**
     * True when every stack entry is null or blank; an empty list also gives true, since all on an
     * empty list is true.
     */
    public fun isStackEmpty(): Boolean {
        return stacklist().all { it.isNullOrBlank() }
    }

    /**
     * autoResetPermission == 1 时允许自动复位。
     */
    public fun autoResetAllowed(): Boolean = autoResetPermission == 1

    public fun lastReceivedCmdNO(): Long {
        // Takes the largest of the three task numbers, e.g. chas 12, lift 15, last 9 gives 15.
        val cmd = maxOf(chasTaskNo, liftTaskNo, lastTaskNo)
        return cmd
    }

    /**
     * Includes both time stamps and simuFlag; logId and vdaAgvThetaRad are not among the keys.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf<String, Any?>(
            "robotId" to robotId,
            "session" to session,
            "power" to power,
            "battery" to battery,
            "linearSpeed" to linearSpeed,
            "angularSpeed" to angularSpeed,
            "posX" to posX,
            "posY" to posY,
            "chasOrientation" to chasOrientation,
            "boardOrientation" to boardOrientation,
            "liftPos" to liftPos,
            "mileage" to mileage,
            "taskid" to taskid,
            "chasStateFlag" to chasStateFlag,
            "chasTaskNo" to chasTaskNo,
            "chasTaskState" to chasTaskState,
            "liftStateFlag" to liftStateFlag,
            "liftTaskNo" to liftTaskNo,
            "liftTaskState" to liftTaskState,
            "goodsNo" to goodsNo,
            "stackingState" to stackingState,
            "createTime" to createTime,
            "errorList" to errorList,
            "autoResetPermission" to autoResetPermission,
            "palletWeight" to palletWeight,
            "weightStatus" to weightStatus,
            "timeInMillis" to timeInMillis,
            "simuFlag" to simuFlag,
            "timenanos" to timenanos,
            "vdaLastNodeId" to vdaLastNodeId,
            "vdaMapId" to vdaMapId,
            "vdaZoneSetId" to vdaZoneSetId,
            "vdaEffectiveTaskNo" to vdaEffectiveTaskNo,
            "lastTaskNo" to lastTaskNo
        )
    }

    /**
     * Unlike toMap, this text includes logId and vdaAgvThetaRad.
     */
    override fun toString(): String {
        return "RobotState(logId=$logId, robotId=$robotId, session=$session, power=$power" +
                ", battery=$battery, linearSpeed=$linearSpeed, angularSpeed=$angularSpeed, posX=" +
                "$posX, posY=$posY, chasOrientation=$chasOrientation, boardOrientation=" +
                "$boardOrientation, liftPos=$liftPos, mileage=$mileage, taskid=$taskid" +
                ", chasStateFlag=$chasStateFlag, chasTaskNo=$chasTaskNo, chasTaskState=$chasTaskState" +
                ", liftStateFlag=$liftStateFlag, liftTaskNo=$liftTaskNo, liftTaskState=$liftTaskState" +
                ", goodsNo=$goodsNo, stackingState=$stackingState, createTime=$createTime" +
                ", errorList=$errorList, autoResetPermission=$autoResetPermission, palletWeight=" +
                "$palletWeight, weightStatus=$weightStatus, vdaLastNodeId=$vdaLastNodeId, vdaMapId=" +
                "$vdaMapId, vdaZoneSetId=$vdaZoneSetId, vdaEffectiveTaskNo=$vdaEffectiveTaskNo" +
                ", vdaAgvThetaRad=$vdaAgvThetaRad, lastTaskNo=$lastTaskNo, timeInMillis=$timeInMillis" +
                ", simuFlag=$simuFlag, timenanos=$timenanos)"
    }
}
