/*
 * Stops a robot from planning to a goal while another robot holds a valid prelock on the same
 * rule, and otherwise records or refreshes the robot's own prelock. Only the first call of run
 * raises afterRun, and onBeforePlanning is hooked on BeforeCollectingObstaclesEvent with the value
 * 90.0. Each event passes early filters, then matches picks the first fitting rule and a lock key
 * is read from gPrelockLogs, which all robots share. Any lock held by another robot is then
 * checked again through validate against that robot's live state.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule90

import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.CacheBuilder

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 此业务需求是对自身工作区域, 目标点位所在的区域进行登记
 * 当登记权被获取后, 其它车辆不允许再访问
 * 登记超时后自动释放
 * 登记权被同场景的相同车辆持有时, 不应影响之前同场景同车辆的登记申请
 */
object Rule90PrelockOutboundZoneService : Runnable {

    /**
     * Writes to the robot table, tagged with this object's class name and the calling method; msg
     * defaults to "called".
     */
    fun log(robotid: Long, method: String, msg : Any? = "called") {
        InfluxLogger.log(InfluxTable.robot , robotid, this.javaClass.simpleName,method , msg)
    }

    /**
     * compareAndSet makes run's body execute at most once, whatever the number of callers.
     */
    private val runflag = AtomicBoolean(false)

    //region 事件托管

    //触发事件
    fun raise(e: String, vararg args: Any) {
        // Passes this object as the event source, followed by the name and arguments.
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true)) return
        //实例化托管事件
        raise("afterRun")
    }

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeCollectingObstaclesEvent::class, 90.0, this::onBeforePlanning)
    }
    //endregion

    /**
     * 预锁表
     */
    val gPrelockLogs = CacheBuilder.newBuilder().expireAfterAccess(3, TimeUnit.DAYS).build<String,PrelockLog>()

    /**
     * 规划前检查目标区域的预锁, 他机有效预锁时阻挡目标点, 否则登记本机预锁
     */
    fun onBeforePlanning(e: BeforeCollectingObstaclesEvent) {

        //1.是否已取消
        if (e.cancelled) return

        //2.是否已被阻挡
        if (e.goalblocking) return

        //3.当前车辆是否无作业
        val robot = e.robot
        val task = robot.task()
        // A robot with no task neither blocks nor takes a lock.
        if (task.isempty())
            return

        //4.目的地不能为空
        val goal = e.goal
        // Without a goal point there is nothing to test against the rule's goal area.
        if (goal.isEmpty())
            return

        // 获取一般的点位定义集
        val destination = Rule90PrelockOutboundZone.cachedlist.bysceneid(robot.info.sceneId)
            .flatMap { it.items }

        // 查找第一个匹配的规则, 没有则不处理
        val rule = destination.firstOrNull { rule ->
            this@Rule90PrelockOutboundZoneService.matches(robot, goal, rule)
        } ?: return

        // 判断锁
        // 获取该规则的预锁实例，如果不存在，则没有预锁，正常执行

        val lockkey = "rule90:" + robot.info.sceneId + ":" + destination.indexOf(rule) + ":" + rule.bizlist.joinToString(",")

        // The key is built from the scene, the rule's position and bizlist, so each rule of each
        // scene holds its own lock.
        val locklog = gPrelockLogs.getIfPresent(lockkey)
        // There are three cases. A lock held by this robot falls through and is refreshed. Another
        // robot's lock that fails validate is overwritten by this robot. Only another robot's
        // valid lock blocks. Example: robot 7 holds the key and robot 9 matches the same rule; if
        // validate is true, robot 9's goal is blocked and robot 7's log stays.
        if (locklog != null) {
            // 因为预锁存在，所以通过更多的条件，判断预锁是否有效
            if (locklog.robotid == robot.robotId)
            // 本机预锁，无需检测
            {

            } else if (!this@Rule90PrelockOutboundZoneService.validate(locklog, robot.info.sceneId, rule))
            // 当他机预锁，但预锁失效，忽略预锁
            {

            } else {
                // 他机预锁且有效，不通行
                onBeforePlanningLog(e,"already locked by ${locklog.robotid}")
                //不能通行无需继续
                e.goalblocking = true
                // Raised with level 80 on every planning pass that ends blocked.
                EventBusService.raise(LiveAlertMsg("${javaClass.simpleName}",80,"${e.robot.robotId}号车 作业点(${e.goal.pointId})不可达: rule90 作业区预锁管控",e.robot.robotId,e.robot.info.sceneId))
                // Returning before the put keeps the holder's log, and its createime, untouched.
                return
            }
        }

        // 当没有预锁，预锁失效，本机预锁
        // 登记本机预锁
        // 该部分同时也有刷新预锁的作用
        gPrelockLogs.put(lockkey, PrelockLog(robot.robotId, robot.info.sceneId, task.taskId))
    }

    /**
     * 判断是否满足锁的状态下的车辆
     *
     * @param locklog 当前离车辆最近的最新的预锁日志
     * @param sceneid 当前判断该预锁时的车辆在的场景id
     * @param rule 车辆开始任务时判定的规则
     */
    fun validate(locklog: PrelockLog, sceneid: Long, rule: Rule90PrelockOutboundZone.RuleItem): Boolean {
        // Each put stores a new createime, so with seconds = 12 the lock lapses 12 s after the
        // holder's last matching planning pass.
        if (locklog.expired(rule.seconds)) return false

        // A holder unknown to RobotLsmService cannot keep the lock.
        val lockedrobot = RobotLsmService.get(locklog.robotid)
            ?: return false

        // An offline holder, or one whose dutyflag is not UTILIZED, releases the lock.
        if (lockedrobot.isOffline() || lockedrobot.dutyflag != RobotDutyFlag.UTILIZED)
            return false

        // A holder that has moved to another scene no longer guards this scene's zone.
        if (lockedrobot.info.sceneId != sceneid)
            return false

        // run is inline, so each return false here exits validate itself.
        run {
            // 预锁车辆的任务判定

            //预锁车辆的任务已完成
            val task = lockedrobot.task()
            // The holder's lock ties to one task: a finished or replaced task frees it.
            if (task.isempty()) return false

            // 执行的任务已换
            if (task.taskId != locklog.taskid) return false
        }

        run {
            // 先判断预锁车辆的当前位置是否在工作区
            val px = lockedrobot.posx()
            val py = lockedrobot.posy()

            // The holder must still stand inside the rule's working area.
            if (!rule.area.covers(px, py)) return false
        }

        run {
            // 预锁车辆的业务目标点位
            val model = lockedrobot.bizgoal()

            // 未找到预锁车辆的目标
            if (model == null) return false

            // The holder's business goal must still lie in the rule's goal area, or the lock is
            // treated as released.
            if (!rule.goal.covers(model.x, model.y)) return false
        }

        // The lock is valid only when every check above passes.
        return true
    }

    /**
     * 匹配器
     *
     * @param robot 执行任务的检测车辆
     * @param goal 开始任务时探测的目标点位
     * @param rule 场景规则库
     * @return 业务、车辆位置与目标点位均满足规则时为true
     */
    fun matches(robot: SmartAgv2403, goal: PointModel, rule: Rule90PrelockOutboundZone.RuleItem): Boolean {
        // 判断检测车辆的当前位置是否在工作区
        val px = robot.posx()
        val py = robot.posy()

        // An empty bizlist never matches. Example: bizlist [1] with a task bizflag of 2 returns
        // false before any area check.
        if (!rule.bizlist.contains(robot.task().bizflag)) return false

        if (!rule.area.covers(px, py)) return false

        // Both the robot's position and the planned goal must fall in their areas.
        if (!rule.goal.covers(goal.x, goal.y)) return false

        return true
    }

    /**
     * Logs under the method name "onBeforePlanning" for the event's robot.
     */
    private fun onBeforePlanningLog(e:BeforeCollectingObstaclesEvent,msg:Any?){
        log(e.robot.robotId,"onBeforePlanning",msg)
    }
}
