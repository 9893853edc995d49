package com.galsatec.agvserver.server.rcs.service

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.TaskInfo
import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasForwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.ChasRotateCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideBackwardCmd
import com.galsatec.agvserver.server.rcs.agvcmd.SideForwardCmd
import com.galsatec.agvserver.server.rcs.collision.BlockerSet
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.RCSCmdLog
import com.galsatec.agvserver.server.rcs.model.TaskStackEntry
import com.galsatec.common.Helpers

class SmartAgv2403:Runnable{

    data class CmdGateState(val lastCmdNO:Long,val lastSentTime:Long)

    companion object{

        /**
         * Read once from RCSEnv when the class is first loaded.
         */
        val MIN_CMD_RUN_MILLIS=RCSEnv.RCS_MIN_CMD_RUN_MILLIS

        //collision layer number of the default layer
        val gDefaultZone=CollisionLayers.DefaultLayer.no

        //collision layer number of the escape layer
        val gSpecialZone=CollisionLayers.EscapeLayer.no

        /**
         * 锁定路径点后，向下一个经过点发送移动命令.
         */
        private fun tryChasMoveDoAgvMove(agv3:SmartAgv2403,pos:PointModel,agv:SmartAgv2403){

            // The passing points must be locked before any move command is built; on failure
            // nothing is sent and the blocker set is left as is.
            if ( ! agv3.toLockPassingPoints() ) {
                tryChasMoveLog(agv, "return failed backward, !this.toLockPassingPoints")
                return
            }

            // Blockers from an earlier failed attempt are dropped once the lock succeeds, so they
            // do not hold back this move.
            agv3.blockerset.clear()

            val dst=agv3.getNextPassingPoint()
            val path=agv3.getNextPassingPath().pathList

            val cmd=agv3.newMovingCmd(pos,dst,path)

            // newMovingCmd may yield no command for this position and destination; the move is
            // then abandoned and only logged.
            if(cmd==null){
                tryChasMoveLog(agv, "return failed creating moving cmd")
                return
            }
            val m=agv3.toMoveForwardBackward(dst,cmd)
            tryChasMoveLog(agv, "move?=$m")

        }
        /**
         * 日志
         */

        private fun tryChasMoveLog(agv:SmartAgv2403,msg: Any?) = agv.log("tryChasMove",msg)
        private fun newMovingCmdLog(agv:SmartAgv2403,msg: Any?) = agv.log("newMovingCmd",msg)
        private fun toSendRcsCmdLog(agv:SmartAgv2403,msg: Any?) = agv.log("toSendRcsCmd",msg)
        private fun toMoveForwardBackwardLog(agv:SmartAgv2403,msg: Any?) = agv.log("toMoveForwardBackward",msg)
        /**
         * Logs under the tag "toCreateCmdLog", which differs from the function name.
         */
        private fun beforeSendCmdThen100ToCreateCmdLog(agv:SmartAgv2403,msg: Any?) = agv.log("toCreateCmdLog",msg)
        private fun isReadyForNewTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("isReadyForNewTask",msg)
        private fun toInsertTaskListLog(agv:SmartAgv2403,msg: Any?) = agv.log("toInsertTaskList",msg)
        private fun toReplaceInnerTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("toReplaceInnerTask",msg)
        private fun toCancelTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("toCancelTask",msg)
        private fun swapCurrentTaskLog(agv:SmartAgv2403,msg: Any?) = agv.log("swapCurrentTask",msg)

        //task stack entry holds the given task
        private fun isTaskInStackEntry(taskid:Long,entry:TaskStackEntry) = entry.taskinfo.taskId==taskid

        //task stack entry whose task model occupies the robot
        private fun isOnDutyEntry(entry:TaskStackEntry) = TaskModelCode.ofcode(entry.taskinfo.modelCode).dutyflag

        /**
         * Compares by equality, so a pair whose first element is not a String never matches.
         */
        private fun isBoundOf(bkey:String,pair:Pair<*,*>) = pair.first==bkey

        private fun taskLogText(log:TaskLog):CharSequence = "(n=" + log.taskNo + ",s=" + log.statusCode + ")"

        private fun isTaskBoundInScene(task:TaskInfo,agv:SmartAgv2403) = agv.scenemodel().sceneid==task.sceneId

        private fun isTaskLogOf(taskNo:Long,log:TaskLog) = log.taskNo==taskNo

        //first robot of the blocker list
        private fun isFirstBlocker(blockerlist:List<Long>,agv:SmartAgv2403) = agv.robotId==blockerlist.firstOrNull()

        private fun isChasCmdLog(log:RCSCmdLog) = IRcsCmd.isChasCmd(log.cmd)

        private fun isMoveCmdLog(log:RCSCmdLog) = IRcsCmd.isMoveCmd(log.cmd)

        /**
         * Lists the move command types one by one; unlike isMoveCmdLog it does not defer to
         * IRcsCmd.
         */
        private fun isCurrentMoveCmdLog(log:RCSCmdLog) = log.cmd is ChasForwardCmd || log.cmd is ChasBackwardCmd
                || log.cmd is ChasRotateCmd || log.cmd is SideForwardCmd
                || log.cmd is SideBackwardCmd

    }

    //agv info map, put from rcs server.
    @Volatile
    private lateinit var info:RobotInfo

    //agv id
    val robotId:Long

    //障碍物集合
    private val blockerset: BlockerSet

    /**
     * Matches logs whose parent is the current task, not the task's own log.
     */
    private fun isTaskLogOfCurrentTask(log:TaskLog) = log.parentId==currenttaskid()

    //waiting task in the same scene, other than the robot's own task
    private fun isWaitingTaskToBind(waitingSet:Set<*>,task:TaskInfo) = task.sceneId==info.sceneId
            && waitingSet.contains(task.statusId) && task.taskId!=taskid()

    /**
     * robotId of 0 marks a task not yet bound to a robot; a task already bound to this robot also
     * qualifies.
     */
    private fun isCandidateForTask(taskinfo:TaskInfo,agv:SmartAgv2403) = agv.info.sceneId==info.sceneId
            && (taskinfo.robotId==0L || taskinfo.robotId==robotId) && agv.isReadyForNewTask()
            && agv.isAssignableForTask(taskinfo)

    /**
     * 同场景中优先级更高、占用中且路径与 [shape] 相交的其他机器人
     */
    private fun isHigherBlocker(shape:IShape,agv:SmartAgv2403):Boolean {
        // Only another robot in the same scene qualifies; the robotId check keeps a robot from
        // counting itself as its own blocker.
        if (agv.robotId!=robotId && agv.info.sceneId==info.sceneId
            && agv.priority() < priority() && agv.dutyflag==RobotDutyFlag.UTILIZED) {
            // intersects may return null, as may passingshape(); Helpers.isTrue makes a null
            // result count as not blocking.
            if (Helpers.isTrue(agv.passingshape()?.intersects(shape))) {
                return true
            }
        }
        return false
    }
}
