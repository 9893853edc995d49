/*
 * Applies scene-specific traffic rules to each robot's path planning by reacting to bus events.
 * run() hooks the handlers once. Before obstacles are collected, a fixed chain of rule methods
 * adds obstacles, disabled path keys and disabled rotation points to the event, and may set
 * goalblocking, which later steps read. Other handlers can redirect a newly set goal through
 * newgoal, add extra locking shapes, and set or clear a FIFO forced priority. Each rule's data
 * comes from its class's cachedlist filtered by scene id, and the other robots come from
 * RobotLsmService.friendsof.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.constant.ChasStateFlag
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.constant.RobotDutyFlag
import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.AfterLockingShapeEvent
import com.galsatec.agvserver.server.rcs.collision.CollisionLayers
import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.OptionalLockingShape
import com.galsatec.agvserver.server.rcs.collision.v1.RectangleShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.event.BeforeLockingShapeEvent
import com.galsatec.agvserver.server.rcs.event.TaskEndEvent
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rcs.realsta.Obstacle
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule03RoadwayArea
import com.galsatec.agvserver.server.staticrules.rules.Rule06ForcedOneway
import com.galsatec.agvserver.server.staticrules.rules.Rule10FlowZone
import com.galsatec.agvserver.server.staticrules.rules.Rule11FifoZone
import com.galsatec.agvserver.server.staticrules.rules.Rule13FriendFromMainroadToIBOX
import com.galsatec.agvserver.server.staticrules.rules.Rule16ResetGoalWhenZoneBlocked
import com.galsatec.agvserver.server.staticrules.rules.Rule17ResetGoalWhenFarGoalFirst
import com.galsatec.agvserver.server.staticrules.rules.Rule19PrelockingCirclePointOnMainroad
import com.galsatec.agvserver.server.staticrules.rules.Rule20DisablePathsWhenParking
import com.galsatec.agvserver.server.staticrules.rules.Rule24DisableRotateFlag
import com.galsatec.agvserver.server.staticrules.rules.Rule25ForceRadarFlag
import com.galsatec.agvserver.server.staticrules.rules.Rule27DisablePathsWhenOthersComing
import com.galsatec.agvserver.server.staticrules.rules.Rule29DisableTurning
import com.galsatec.agvserver.server.staticrules.rules.Rule32PlusLocking
import com.galsatec.agvserver.server.staticrules.rules.Rule33GoalBlocking
import com.galsatec.agvserver.server.staticrules.rules.Rule36PathDisabledByGoals
import com.galsatec.agvserver.server.staticrules.rules.Rule42ParkingChasAsObstacle
import com.galsatec.agvserver.server.staticrules.rules.Rule47PathDisabledByFriends
import com.galsatec.agvserver.server.staticrules.rules.Rule59DisableRotateFlagV2
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.objects.Tuple3
import com.galsatec.common.strings.DoubleExtension
import java.util.concurrent.atomic.AtomicBoolean

object StaticRulesPlanningService : Runnable {
    /**
     * Set by the first run() call so that the event handlers are hooked only once from here.
     */
    private val runflag = AtomicBoolean(false)

    /**
     * Every log helper ends here: the entry goes to the robot table in Influx, tagged with this
     * object's simple class name and the given method label.
     */
    private fun info(robotid: Long, method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.robot, robotid, javaClass.simpleName, method, msg)
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        // compareAndSet lets only the first caller continue, so later or concurrent run() calls
        // return before registering any hook a second time.
        if (!runflag.compareAndSet(false, true)) return

        EventBusService.hook(AfterSettingGoalEvent::class, this::handleAfterSettingGoalEvent)
        EventBusService.hook(BeforeCollectingObstaclesEvent::class, this::handleBeforeCollectingObstaclesEvent)
        EventBusService.hook(AfterTaskBindingEvent::class, this::handleAfterTaskBindingEvent)
        EventBusService.hook(TaskEndEvent::class, this::handleTaskEndEvent)
        EventBusService.hook(BeforeChasMovingEvent::class, this::handleBeforeChasMovingEvent)
        EventBusService.hook(BeforeLockingShapeEvent::class, this::handleBeforeLockingShapeEvent)
        EventBusService.hook(AfterLockingShapeEvent::class, this::handleAfterLockingShapeEvent)
    }

    /**
     * The order is deliberate: the rule 33 check inside step 200 can set goalblocking, and
     * applyRule10FlowZone returns at once when that flag is set. Moving rule 10 ahead of step 200
     * would let both rules block the same goal and raise two alerts.
     */
    fun handleBeforeCollectingObstaclesEvent(e: BeforeCollectingObstaclesEvent) {
        with(e) {
            afterObstaclesEventThen_100_DetectErrorChas(e)
            afterObstaclesEventThen_200_DetectBlockingChas(e)
            applyRule10FlowZone(e)
            applyRule20DisablePathsWhenParking(e)
            applyRule24AndRule59(e)
            applyRule27DisablePathsWhenOthersComing(e)
            applyRule29DisableTurning(e)
            applyRule36PathDisabledByGoals(e)
            applyRule42ParkingChasAsObstacle(e)
            applyRule47PathDisabledByFriends(e)
        }
    }

    /**
     * Friends that are in error, unavailable or RESPECTED become obstacles for this robot's
     * planning.
     */
    fun afterObstaclesEventThen_100_DetectErrorChas(e: BeforeCollectingObstaclesEvent) {
        e.obstacles.addAll(mapErrorChasAsObstacles(e.robot));
    }

    /**
     * 错误车被当成障碍处理.
     */
    fun mapErrorChasAsObstacles(robot: SmartAgv2403): List<Obstacle> {
        // The own robot is filtered out again here, and only friends that isChasObstacle accepts
        // are kept.
        val friendchaslist = getFriendChasList(robot).filter { it.robotId != robot.robotId && isChasObstacle(it) }
        val obstacles = friendchaslist.mapNotNull { andchas ->
            val lockingshape = andchas.collisionshape()
            // A friend whose collision shape is empty or tiny is skipped. For example, an area of
            // 0.05 is below the 0.1 threshold and produces no obstacle.
            if (lockingshape.isEmpty() || lockingshape.area() < 0.1) return@mapNotNull null

            val oshape = getChasShape(andchas);
            if (oshape == null) return@mapNotNull null

            // The obstacle is tagged with the friend's id, a 0.0 value and the cause "error chas".
            Obstacle(andchas.robotId.toInt(), 0.0, oshape, "error chas")
        }
        return obstacles;
    }

    /**
     * Takes the robots that RobotLsmService returns as friends of this robot in its scene. Callers
     * that must exclude the robot itself filter by id on their own.
     */
    fun getFriendChasList(robot: SmartAgv2403) =
            RobotLsmService.friendsof(robot.info.sceneId, robot.robotId)

    /**
     * Returns null without robot state. At a formal angle (as PointHelper judges the chassis
     * orientation) the normal collision shape is used; at any other angle the scene's space
     * manager builds a circle for the robot's info at its current position.
     */
    fun getChasShape(robot: SmartAgv2403): IShape? {
        val state = robot.robotstate ?: return null
        val scene = robot.scenemodel()
        val oshape = when {
            PointHelper.isformalangle(state.chasOrientation) -> robot.collisionshape();
            else -> scene.spacemanager().getcircle(robot.info, state.posX, state.posY)
        }
        return oshape
    }

    /**
     * A robot with no state is never an obstacle. A robot that is unavailable or in error always
     * is. Any other robot is an obstacle only when its duty flag is RESPECTED.
     */
    fun isChasObstacle(robot: SmartAgv2403): Boolean {
        val state = robot.robotstate ?: return false
        if (state.notavaiable() || state.error()) return true
        return robot.dutyflag == RobotDutyFlag.RESPECTED
    }


    fun afterObstaclesEventThen_200_DetectBlockingChas(e: BeforeCollectingObstaclesEvent) {
        mapFriendsInRoadwayAsObstacles(e, e.robot, e.goal);
    }

    /**
     * Rule 06 writes disabled paths straight into the event. Rules 33 and 13 collect rectangle
     * obstacles in resultlist, which is added to the event only at the end. Nothing is done when
     * the robot has no position.
     */
    fun mapFriendsInRoadwayAsObstacles(e: BeforeCollectingObstaclesEvent, robot: SmartAgv2403, goal: PointModel) {
        val sceneid = robot.info.sceneId;
        val mypos = (robot.pos() ?: return)
        val scene = robot.scenemodel()
        val myshape = robot.collisionshape()
        val friendlist = getFriendChasList(robot);
        val resultlist = ArrayList<Obstacle>()
        logRoadway(robot, "pos=$mypos goal=$goal")
        // The from position is used only by rule 06 to choose between the enter and leave log
        // lines.
        val pfrom = robot.frompos();
        run {
            val rulelist = Rule06ForcedOneway.cachedlist.bysceneid(sceneid);
            rulelist.forEach {
                // A one-way rule is ignored unless at least one friend is inside its roadway.
                if (friendlist.none { f -> it.isChasInsideRoadway(f) }) return@forEach;
                // The log says "enter" unless the robot's shape touches the roadway and its from
                // point lies inside it. Both branches then disable the same denied paths.
                if (!it.intersects(myshape) || !it.covers(pfrom.x, pfrom.y)) {
                    logRoadway(robot, "rule06 ${it.roadname}.enter");
                } else logRoadway(robot, "rule06 ${it.roadname}.leave")
                // Every scene path that the rule denies is disabled by its long key.
                e.disabledpaths.addAll(scene.pathList.filter { p -> it.denied(p) }.map { it.longkey })
            }
        }

        run {//rule 33

            // Rule 33 is skipped when the robot already stands in the rule's zone. Otherwise it
            // needs both the robot's position to match the from area and its goal to match the
            // goal area. The first friend found inside the zone blocks the goal.
            Rule33GoalBlocking.cachedlist
                .bysceneid(sceneid)
                .forEach { rule ->
                    if (rule.isZoneMatches(mypos.x, mypos.y)) return@forEach;
                    // The from and goal checks run only after the zone check has failed, so a
                    // robot already inside the zone is never blocked by this rule.
                    if (!rule.isFromMatches(mypos.x, mypos.y)) return@forEach;
                    if (!rule.isGoalMatches(goal.x, goal.y)) return@forEach
                    friendlist
                        .firstOrNull {
                            rule.isZoneMatches(it.posx(), it.posy())
                        }?.also {
                            //生成警告消息
                            e.goalblocking = true;
                            // This raises a live alert with code 337 whose message carries the
                            // robot id and the goal point id.
                            EventBusService.raise(
                                LiveAlertMsg(
                                    this.javaClass.simpleName,
                                    337,
                                    "${e.robot.robotId}号车 作业点(${e.goal.pointId})不可达: rule33 互斥管控",
                                    e.robot.robotId, e.robot.info.sceneId
                                )
                            )

                            //生成障碍
                            val bounds = it.bounds()
                            // The rectangle covers the friend's bounds (left x0, right x1, top y1,
                            // bottom y0). It carries this robot's own id as its agent, and it is
                            // dropped by addRectangleObstacle if it overlaps this robot's shape.
                            addRectangleObstacle(
                                myshape,
                                resultlist, robot, robot.robotId, bounds.x0, bounds.x1, bounds.y1, bounds.y0,
                                "rule33 " + rule.name
                            );
                        }
                }
        }

        //规则13
        Rule13FriendFromMainroadToIBOX.cachedlist
            .bysceneid(sceneid)
            .forEach {
                // Rule 13 never applies to a robot whose own goal matches the rule's goal or whose
                // position lies in the skip area. It only targets other robots heading to that
                // goal.
                if (it.isGoalMatches(goal.x, goal.y)) return@forEach;
                if (it.isSkipMatches(mypos.x, mypos.y)) return@forEach;

                friendlist.forEach outer@{ fc ->
                    val fx = fc.robotstate()?.posX ?: return@outer;
                    val fy = fc.robotstate()?.posY ?: return@outer;
                    if (!it.isPositionMatches(fx, fy)) return@outer;
                    val fg = fc.destPoint();
                    if (!it.isGoalMatches(fg.x, fg.y)) return@outer;
                    val fa = fc.chasangle()
                    val rc = fc.info;
                    // The half-length and half-width pads give the chassis footprint around the
                    // friend's centre.
                    val lpad = rc.chasLength / 2.0;
                    val wpad = rc.chasWidth / 2.0;
                    // Horizontal heading: the length runs along x. Vertical heading: the length
                    // runs along y. Any other angle adds no obstacle. Each edge is clamped to the
                    // road bounds. For example, fx=10 with chasLength=2 and roadx0=9.5 gives
                    // left=max(9, 9.5)=9.5.
                    when {
                        PointHelper.ishorizontal(fa) -> {
                            addRectangleObstacle(
                                myshape,
                                resultlist, robot, fc.robotId,
                                (fx - lpad).coerceAtLeast(it.roadx0), (fx + lpad).coerceAtMost(it.roadx1),
                                (fy + wpad).coerceAtMost(it.roady1), (fy - wpad).coerceAtLeast(it.roady0),
                                it.ruleinfo?.rulename + " ${"horizontal"}"
                            )
                        }
                        PointHelper.isvertical(fa) -> {
                            addRectangleObstacle(
                                myshape,
                                resultlist, robot, fc.robotId,
                                (fx - wpad).coerceAtLeast(it.roadx0), (fx + wpad).coerceAtMost(it.roadx1),
                                (fy + lpad).coerceAtMost(it.roady1), (fy - lpad).coerceAtLeast(it.roady0),
                                it.ruleinfo?.rulename + " ${"vertical"}"
                            )
                        }
                    }
                }
            }


        // All rectangle obstacles from rules 33 and 13 are added together here. Nothing is added
        // when the method returned early for lack of a position.
        e.obstacles.addAll(resultlist)
    }

    /**
     * Tests a rectangle against the robot's own shape first, and never adds an obstacle that
     * overlaps the robot. For example, left 2, right 4, top 5, bottom 3 gives a 2×2 box centred at
     * (3,4).
     */
    private fun addRectangleObstacle(
        myshape: IShape,
        resultlist: MutableList<Obstacle>,
        robot: SmartAgv2403,
        agent: Long,
        left: Double, right: Double,
        top: Double, bottom: Double,
        cause: String = "?",
    ) {

        // The JTS rectangle is built from its centre and size only for the intersection test. The
        // stored obstacle uses a RectangleShape with the raw edges.
        val shape = JtsShape(JtsShapeFactory.newrectangle((left + right) / 2, (top + bottom) / 2,
            Math.abs(right - left), Math.abs(top - bottom)));
        if (myshape.intersects(shape)) {
            logRoadway(robot, "failed myshape=$myshape");
            return;
        }
        val it = Obstacle(
            agent.toInt(),
            0.0,
            RectangleShape(left, right, top, bottom),
            cause
        )
        resultlist.add(it)
    }

    /**
     * Turns a point into a circle of radius 0.1 from the robot's collision manager, then applies
     * the overlap check of the shape-based overload.
     */
    fun addSafeObstacle(
        e: BeforeCollectingObstaclesEvent,
        x: Double, y: Double,
        cause: String = "?",
        fnpass: (PointModel, PointModel) -> Boolean = Obstacle.NEVER
    ) {
        val robot = e.robot;
        val manager = robot.collisionmanager();
        val blockingshape = manager.createCircleShape(x, y, 0.1);
        addSafeObstacle(e, blockingshape, cause, fnpass)
    }


    /**
     * Skips any shape that intersects the robot's own collision shape, and logs the cause when it
     * does. Otherwise the obstacle carries this robot's id and the given fnpass, which defaults to
     * Obstacle.NEVER.
     */
    fun addSafeObstacle(
        e: BeforeCollectingObstaclesEvent, blockingshape: IShape,
        cause: String = "?",
        fnpass: (PointModel, PointModel) -> Boolean = Obstacle.NEVER
    ) {
        val robot = e.robot;
        val myshape = robot.collisionshape();
        if (myshape.intersects(blockingshape)) {
            logAddSafeObstacle(e, "failed adding obstacle myshape=$myshape cause=${cause}");
            return
        }
        val it = Obstacle(
            robot.robotId.toInt(),
            0.0, blockingshape, cause, fnpass
        )
        e.obstacles.add(it)
    }





    /**
     * A robot counts as idle when its current task id is 0.
     */
    fun isIdleChas(robot: SmartAgv2403) = robot.currenttaskid() == 0L;

    /**
     * A null model code counts as a simple move, and so do the manual navigate, parking, battery
     * replacing and charging codes. handleFifoZone ignores robots on such moves.
     */
    fun isSimpleMove(robot: SmartAgv2403) =
        robot.task().modelCode.let {
            it == null ||
                    it == TaskModelCode.manualnavigate.code ||
                    it == TaskModelCode.parking.code ||
                    it == TaskModelCode.batteryreplacing.code ||
                    it == TaskModelCode.charging.code
        }

    /**
     * The bounds are inclusive, so a point exactly on maxx or miny still counts as inside.
     */
    fun isPointInRegion(
        x: Double,
        y: Double,
        minx: Double,
        miny: Double,
        maxx: Double,
        maxy: Double
    ) =
        minx <= x && x <= maxx && miny <= y && y <= maxy

    fun isPointInRegion(
        pt: PointModel,
        minx: Double,
        miny: Double,
        maxx: Double,
        maxy: Double
    ) = isPointInRegion(pt.x, pt.y, minx, miny, maxx, maxy);


    /**
     * 判断小车的下一个目的地是否需要进入巷道.
     */
    fun isRobotGoingToRoadWay(robot: SmartAgv2403): Boolean {
        // Checks the current position, the next passing point and the destination. Null and empty
        // points are dropped first. The result is false when none remain, and true when any of
        // them lies in a roadway of the robot's scene.
        val pl = getGoalPoints(robot)
        if (pl.isEmpty()) {
            return false;
        }
        return pl.any { isPointInRoadway(robot.info.sceneId, it) }
    }

    fun getGoalPoints(robot: SmartAgv2403) =
        listOfNotNull(robot.pos(), robot.nextPassingPoint(), robot.destPoint())
            .filter { it.isNotEmpty() }

    fun isPointInRoadway(sceneid: Long, pt: PointModel) = isPointInRoadway(sceneid, pt.x, pt.y)

    /**
     * The result is false when the scene has no roadway list (null), and true when any roadway
     * area matches the point.
     */
    fun isPointInRoadway(sceneid: Long, x: Double, y: Double): Boolean {
        val roadwaylist = loadRoadwayList(sceneid)
        return roadwaylist?.any { it.isPositionMatches(x, y) } ?: false
    }

    /**
     * The points are compared with no reference to where they lie. The result is true as soon as
     * the scene has one roadway whose axis suits them: for a vertical roadway the x values must
     * differ by at most maxXyMiss, otherwise the y values must. For example, maxXyMiss 0.05 with
     * x0=1.00 and x1=1.03 on a vertical roadway gives true.
     */
    fun isPointInSameRoadway(scene: SceneModel, x0: Double, y0: Double, x1: Double, y1: Double): Boolean {
        val xymiss = scene.info.maxXyMiss;
        return loadRoadwayList(scene.info.sceneId)?.any {
            if (it.vertical) {
                Math.abs(x0 - x1) <= xymiss
            } else {
                Math.abs(y0 - y1) <= xymiss;
            }
        } ?: false
    }

    @Synchronized
    fun loadRoadwayList(sceneid: Long) = Rule03RoadwayArea.cachedlist.bysceneid(sceneid)

    /**
     * The goal counts as outside the current roadway when it is in no roadway at all, or when its
     * x differs from the position's x by more than 1.0. For example, x 5.0 against 6.2 gives true.
     */
    fun isGoalOutOfCurrentRoadway(sceneid: Long, pos: PointModel, goal: PointModel): Boolean {
        if (!isPointInRoadway(sceneid, goal)) return true;
        if (Math.abs(goal.x - pos.x) > 1.0) return true
        return false;
    }

    fun handleAfterLockingShapeEvent(e: AfterLockingShapeEvent) {
        // An event for a robot id that RobotLsmService does not know is ignored.
        val agv = RobotLsmService.firstOrNull { it: SmartAgv2403 -> it.robotId == e.robotid } ?: return
        handleFifoZone(agv, e)
    }


    //<editor-fold desc="Rule 11: 排队区域">
    const val FIFO_PRIORITY_PREFIX = "fifo."
    /**
     * An active FIFO key has the form "fifo.<zone name>". When the robot leaves the zone, ".end"
     * is appended to the key, and the priority stays set until toRemoveFifoPriority clears it.
     */
    const val FIFO_PRIORITY_SUFFIX = ".end"

    /**
     * Runs after a locking shape is set. The robot gets a FIFO forced priority for the first FIFO
     * zone its shape touches, and the key is marked as ended once it touches none.
     */
    fun handleFifoZone(robot: SmartAgv2403, e: AfterLockingShapeEvent) {
        if (isSimpleMove(robot)) return;

        val pforced = robot.forcedpriority();
        val sceneid = robot.info.sceneId
        val zonecache = loadFifoZone(sceneid);

        val myshape = robot.collisionshape()
        // When zones overlap, the first one in cache order that intersects the robot's shape wins.
        val zone = zonecache.firstOrNull { z ->
            val intersects = z.shape().intersects(myshape)
            intersects
        }

        if (zone == null) {
            // The key is changed in place and the priority code is kept. For example, "fifo.A"
            // becomes "fifo.A.end", and an already ended key is left as it is.
            if (pforced != null && pforced.key.startsWith(FIFO_PRIORITY_PREFIX)
                && !pforced.key.endsWith(FIFO_PRIORITY_SUFFIX)
            ) {
                pforced.key += FIFO_PRIORITY_SUFFIX
                logHandleFifoZone(e, "leaving ${pforced.key}")
            }
            return;
        }
        //对于已经在处理中的排队区域, 默认不做动作

        //针对新增的排队区域, 增加队列优先级
        val pkey = FIFO_PRIORITY_PREFIX + zone.name;
        // The robot is still in the same zone, so repeated locking events do not reset the
        // priority. An ended key for that same zone differs from pkey, so re-entering the zone
        // sets a fresh priority.
        if (pforced?.key == pkey) return;

        // The zone id is 0 when the zone has no rule info. The priority string is derived from
        // this zone id.
        val zoneid = zone.ruleinfo?.ruleid ?: 0L;
        val fifocode = FIFOPriority(zoneid = zoneid).prioritystring;
        robot.forcepriority(
            ForcedPriority(
                fifocode,
                pkey,
                ForcedPriority.fnTRUE
            )
        )
        logHandleFifoZone(e, "${zone.ruleinfo?.rulename} ${zone.name} code=$fifocode");
    }

    fun loadFifoZone(sceneid: Long) = Rule11FifoZone.cachedlist.bysceneid(sceneid)
    //</editor-fold>


    //<editor-fold desc="Rule 32: 车体锁定图元调整">
    fun calcPlusLockingShapes(
        robot: SmartAgv2403,
        goal: PointModel,
        passing: PointModel,
        srcshape: IShape
    ): List<OptionalLockingShape> {
        // The verbose flag only controls the summary log at the end. The per-rule hit log is
        // always written.
        val verboseflag = robot.loggingflags.calc_plus_shape;
        // Each entry holds the plus shape, the rule name and the rule's optional flag.
        val pluslist = ArrayList<Tuple3<CompositeShape, String, Boolean>>();
        val zoneset = LinkedHashSet<String>()
        val shapelist = mutableListOf(srcshape);
        val singlelist = Rule32PlusLocking.cachedlist.bysceneid(robot.info.sceneId);

        // npp stays equal to passing for the whole loop, so every pass tests the same passing
        // point.
        var npp = passing;

        // The loop repeats until a pass adds nothing, because a newly added plus shape can reach
        // another rule's from shape. zoneset stops any rule from being added twice, so the loop
        // ends. For example, the source shape hits A's from shape, A's plus shape hits B's from
        // shape on the second pass, and the third pass finds nothing new.
        do {
            var hit = false;
            singlelist.forEach body@{ sh ->
                if (zoneset.contains(sh.name)) return@body;
                if (!sh.isGoalMatches(goal.x, goal.y)) return@body;
                if (!sh.isPassingMatches(npp.x, npp.y)) return@body
                val plusshape = sh.plusshape();
                val fromshape = sh.fromshape();

                // The validator checks the robot's current default-layer locking shape against
                // this rule's from shape, and is false when there is no locking shape. It is set
                // for every rule whose goal and passing point match, including rules that are not
                // added.
                plusshape.fnvalidate = {
                    lockingShapeOf(robot)?.intersects(fromshape) ?: false;
                };

                if (shapelist.any { it.intersects(fromshape) }) {
                    logCalcPlusLockingShapes(robot, sh.name)
                    hit = true;
                    zoneset.add(sh.name);
                    pluslist.add(Tuple3(plusshape, sh.name, sh.optional));
                    shapelist.add(plusshape);
                    return@body
                }
            }
        } while (hit);
        // Empty composite shapes are dropped before the result is built. If every entry was empty,
        // the empty list branch is returned.
        val plus =
            pluslist.filter { it.v1.isEmpty() == false };
        when {
            plus.isNotEmpty() -> {
                if (verboseflag) {
                    val plusstring = plus.map { it.v2 }.joinToString()
                    logCalcPlusLockingShapes(
                        robot,
                        "rule32 goal=${goal.pointId} pass=${passing.pointId} pluslist=$plusstring"
                    )
                }

                // Each entry keeps the rule's optional flag so that the locking step can tell
                // optional plus shapes from required ones.
                return plus.map { OptionalLockingShape(it.v1, it.v3) }
            }

            else -> return listOf();
        }
    }

    /**
     * Returns the robot's locking shape in the default collision layer, or null when there is
     * none.
     */
    private fun lockingShapeOf(robot: SmartAgv2403) = robot.collisionmanager()
        .getLockingShape(robot.robotId, CollisionLayers.DefaultLayer.no)
    //</editor-fold>

    fun handleBeforeChasMovingEvent(e: BeforeChasMovingEvent) {
        applyRule25ForceRadarFlag(e);
    }

    /**
     * Every rule whose segment from the robot's position to the destination matches writes the
     * radar flag and mode. When several match, the last one in cache order wins.
     */
    fun applyRule25ForceRadarFlag(e: BeforeChasMovingEvent) {
        val x0 = e.robot.posx();
        val y0 = e.robot.posy();
        val x1 = e.dst.x
        val y1 = e.dst.y

        Rule25ForceRadarFlag.cachedlist.bysceneid(e.robot.info.sceneId).forEach { rl ->
            (rl.matches(x0, y0, x1, y1) ?: return@forEach).also {
                rule ->
                logApplyRule25ForceRadarFlag(
                    e,
                    "rule=${rule.name} radar_flag=${rule.radarflag} radar_mode=${rule.radarmode}"
                )
                e.radarflag = rule.radarflag;
                e.radarmode = rule.radarmode;
            }
        }
    }


    /**
     * Rule 10 does nothing when the goal is already blocked or the robot has no friends. It needs
     * the robot to be in the from area and its goal to be in the goal area.
     */
    fun applyRule10FlowZone(e: BeforeCollectingObstaclesEvent) {
        if (e.goalblocking) return;
        val robot = e.robot;
        val x0 = robot.posx();
        val y0 = robot.posy();

        val friendlist = getFriendChasList(robot);
        if (friendlist.isEmpty()) {
            return
        }
        val sceneid = robot.info.sceneId;
        Rule10FlowZone.cachedlist.bysceneid(sceneid)
            .forEach { rule ->
                if (!rule.fromarea.covers(x0, y0)) return@forEach
                if (!rule.goalarea.covers(e.goal.x, e.goal.y)) return@forEach;

                // For example, with maxchas 2, one friend already inside the goal area plus one
                // UTILIZED friend whose priority compares lower and who is heading there give a
                // count of 2, so the goal is blocked.
                val friendcount = friendlist.count {
                    applyRule10Hits(robot, rule, it)
                }
                if (friendcount >= rule.maxchas) {
                    logApplyRule10FlowZone(e, "rule10 ${rule.name} maxchas=${rule.maxchas}")

                    e.goalblocking = true;
                    // This raises a live alert with code 909 whose message carries the robot id
                    // and the goal point id.
                    EventBusService.raise(
                        LiveAlertMsg(
                            this.javaClass.simpleName,
                            909,
                            "${e.robot.robotId}号车 作业点(${e.goal.pointId})不可达: rule10 流量管控",
                            e.robot.robotId, e.robot.info.sceneId
                        )
                    )
                    // The method stops at the first rule that blocks the goal, so at most one
                    // alert is raised per event.
                    return
                }
            }
    }

    /**
     * A friend counts when it stands in the goal area. Failing that, it counts only when it is
     * UTILIZED, its priority compares less than this robot's, and its next passing point or
     * destination lies in the goal area.
     */
    private fun applyRule10Hits(robot: SmartAgv2403, rule: Rule10FlowZone, friend: SmartAgv2403) =
        if (rule.goalarea.covers(friend.posx(), friend.posy())) true
        else when (friend.dutyflag) {
            RobotDutyFlag.UTILIZED -> (friend.priority() compareTo robot.priority()) < 0 &&
                    listOf(friend.nextPassingPoint(), friend.destPoint())
                        .any { p -> rule.goalarea.covers(p.x, p.y) }

            else -> false
        }

    /**
     * Rule 16 is tried before rule 17. The first rule that finds a scene point at its destination
     * sets newgoal and ends the method. An empty goal or an empty friend list leaves the goal
     * unchanged.
     */
    fun handleAfterSettingGoalEvent(e: AfterSettingGoalEvent) {
        logHandleAfterSettingGoalEvent(e, "goal=${e.goal}")
        val robot = e.robot;
        val scene = robot.scenemodel()
        val sceneid = scene.info.sceneId
        val x0 = robot.posx()
        val y0 = robot.posy();
        val goal = e.goal;
        if (goal.isEmpty()) return

        val friendlist = getFriendChasList(robot);
        if (friendlist.isEmpty()) return;

        //rule16
        Rule16ResetGoalWhenZoneBlocked.cachedlist.bysceneid(sceneid)
            .forEach rule@{ rule ->
                if (rule.isPositionMatches(x0, y0)
                    && rule.isGoalMatches(goal.x, goal.y)
                ) {
                    val polycount = friendlist.count {
                        rule.isZoneMatches(it.posx(), it.posy())
                    };
                    // With fewer friends in the zone than maxchas, this rule is skipped.
                    if (polycount < rule.maxchas) return@rule
                    // When the scene has no point at the rule's destination, the rule is skipped
                    // silently and the loop moves on.
                    scene.pointOf(rule.destx0, rule.desty0)?.let { pt ->
                        e.newgoal = pt
                        logHandleAfterSettingGoalEvent(
                            e,
                            "${rule.ruleinfo?.rulename} ${rule.name} newgoal=$pt"
                        )
                        return
                    }
                }
            }

        //rule17
        val healthyfriends = friendlist.filter { isChasIdleOrDoing(it) }

        // Rule 17 redirects only when some idle or working friend is outside the rule's position
        // area and inside its far-goal area. It also needs no friend at all, in any state, to
        // stand in both the passing area and the far-goal area.
        Rule17ResetGoalWhenFarGoalFirst.cachedlist.bysceneid(sceneid)
            .forEach rule@{ rule ->
                if (rule.isPositionMatches(x0, y0)
                    && rule.isGoalMatches(goal.x, goal.y)
                ) {
                    if (healthyfriends.none {
                            !rule.isPositionMatches(it.posx(), it.posy()) &&
                                    rule.isFarGoalMatches(it.posx(), it.posy())
                        }) return@rule//没有找到匹配友车
                    //检测是否有友车位于途经区域并匹配远端目标
                    if (friendlist.any { rl ->
                        rule.isPassingMatches(rl.posx(), rl.posy())
                                && rule.isFarGoalMatches(rl.posx(), rl.posy())
                    }) return@rule

                    // The same redirect as rule 16: the first rule with a scene point at its
                    // destination sets newgoal and ends the method.
                    scene.pointOf(rule.destx0, rule.desty0)?.let { pt ->
                        e.newgoal = pt
                        logHandleAfterSettingGoalEvent(
                            e,
                            "${rule.ruleinfo?.rulename} ${rule.name} newgoal=$pt"
                        )
                        return
                    }
                }
            }
    }

    /**
     * The result is false for a robot without state. Otherwise it is true only for the idle and
     * doing state flags.
     */
    fun isChasIdleOrDoing(robot: SmartAgv2403) = arrayOf(
        ChasStateFlag.idle.code,
        ChasStateFlag.doing.code,
    ).contains(robot.robotstate?.chasStateFlag)


    //<editor-fold desc="Rule 19: 主路预锁点车体原点">
    fun isPrelockingCircleShape(robotid: Long, sceneid: Long, from: PointModel, goal: PointModel): Boolean {

        // A goal whose rotate flag is false never gets a prelocked circle shape.
        if (goal.rotateFlag == false) return false;

        return isPrelockingCircleShape(robotid, sceneid, from.x, from.y, goal.x, goal.y)
    }

    /**
     * The result is true at the first rule whose area contains the goal and whose direction
     * matches the move from the from point to the goal. The goal coordinates are logged to 3
     * decimals.
     */
    fun isPrelockingCircleShape(robotid: Long, sceneid: Long, fromx: Double, fromy: Double, goalx: Double, goaly: Double): Boolean {
        Rule19PrelockingCirclePointOnMainroad.cachedlist.bysceneid(sceneid)
            .forEach { rl ->
                if (!rl.isAreaMatches(goalx, goaly)) return@forEach;
                if (!rl.isDirMatches(fromx, fromy, goalx, goaly)) return@forEach
                logIsPrelockingCircleShape(
                    robotid,
                    "${rl.ruleinfo?.rulename} ${rl.name} goal=${DoubleExtension.format(goalx, 3)},${
                        DoubleExtension.format(
                            goaly,
                            3
                        )
                    }"
                )
                return true;
            }
        return false;
    }
//</editor-fold>

    //<editor-fold desc="Rule 20: 禁用路径 - 小车车当前状态">
    fun applyRule20DisablePathsWhenParking(e: BeforeCollectingObstaclesEvent) {
        // Every rule that matches the current task's model code disables each scene path it
        // matches, and logs each path it disables.
        val robot = e.robot;
        val sceneid = robot.info.sceneId
        val scene = robot.scenemodel()
        Rule20DisablePathsWhenParking.cachedlist.bysceneid(sceneid)
            .forEach {
                if (!it.isTaskMatches(robot.currenttask().modelCode)) {
                    return@forEach
                }
                for (path in scene.pathList) {
                    if (!it.isPathMatches(path)) continue
                    e.disabledpaths.add(path.longkey);
                    logApplyRule20DisablePathsWhenParking(e, it.name + " " + path.key)
                }
            }
    }

//</editor-fold>

    //<editor-fold desc="Rule 11: FIFO">

    fun handleAfterTaskBindingEvent(e: AfterTaskBindingEvent) {
        toRemoveFifoPriority(e.robot, "AfterTaskBindingEvent");
    }

    /**
     * Only forced priorities whose key starts with "fifo." are cleared, whether active or ended.
     * Any other forced priority is left in place.
     */
    fun toRemoveFifoPriority(robot: SmartAgv2403, cause: String? = null) {
        val fpp = robot.forcedprioritykey()
        if (fpp != null && fpp.startsWith(FIFO_PRIORITY_PREFIX)) {
            val priority = robot.forcedpriority();
            robot.forcepriority(null);
            logToRemoveFifoPriority(robot, "remove fifo priority ${priority?.code}, cause=${cause}");
        }
    }

    fun handleTaskEndEvent(e: TaskEndEvent) {
        toRemoveFifoPriority(e.robot, "TaskEndEvent")
    }
//</editor-fold>

    //<editor-fold desc="Rule 24 & 59: disableRotate">
    fun applyRule24AndRule59(e: BeforeCollectingObstaclesEvent) {
        // Rule 24 items match friends by robot id, and rule 59 items match by the friend object.
        // Each matching item adds the ids of its points, dropping points with no scene point at
        // their coordinates and removing duplicates, to the event's disabled rotations. A robot
        // without friends gets none.
        val robot = e.robot
        val fl = getFriendChasList(robot)

        if (fl.isEmpty()) {
            return
        }
        val scene = robot.scenemodel()

        Rule24DisableRotateFlag.cachedlist.bysceneid(scene.info.sceneId)
            .forEach { rule ->
                rule.items.forEach { item ->
                    if (fl.any { e -> item.matches(e.robotId) })
                        e.disabledrotates.addAll(item.points.mapNotNull { scene.pointOf(it.x, it.y)?.pointId }
                            .distinct())
                }
            }

        Rule59DisableRotateFlagV2.cachedlist.bysceneid(scene.info.sceneId)
            .forEach { rule ->
                rule.items.forEach { item ->
                    if (fl.any { e -> item.matches(e) })
                        e.disabledrotates.addAll(item.points.mapNotNull { scene.pointOf(it.x, it.y)?.pointId }
                            .distinct())
                }
            }
    }
//</editor-fold>

    //<editor-fold desc="Rule 27: 来车预备允许通行路径禁用-2">
    fun applyRule27DisablePathsWhenOthersComing(e: BeforeCollectingObstaclesEvent) {
        val robot = e.robot;
        // A robot without friends returns here, because each rule 27 item needs a matching friend.
        val friendlist = getFriendChasList(robot).takeIf { it.isNotEmpty() } ?: return;
        val posx = robot.posx();
        val posy = robot.posy();
        val goal = e.goal;
        val scene = robot.scenemodel();

        Rule27DisablePathsWhenOthersComing.cachedlist.bysceneid(scene.info.sceneId)
            .forEach { c ->
                c.items.forEach root@{ rule ->
                    val pflag = rule.isPositionMatches(posx, posy)
                    val gflag = rule.isGoalMatches(goal.x, goal.y)
                    // The item applies only when both the robot's position and its goal match.
                    // Only then does the friend check run.
                    if (pflag && gflag) {
                        // A friend matches when its next passing point or its destination lies in
                        // the item's friend-goal area.
                        if (friendlist.any { isFriendMatchesRule27(rule, it) }) {
                            var hit = false;
                            // Every scene path that matches any of the item's disable entries is
                            // disabled and logged.
                            scene.pathList.forEach pathloop@{ p ->
                                if (rule.disablepaths.none { it.isPathMatches(p) }) return@pathloop
                                logApplyRule27DisablePathsWhenOthersComing(e, "rule27 ${rule.name} disable ${p.key}")

                                hit = true;
                                e.disabledpaths.add(p.longkey);
                            }
                            // When the item applies but matches no scene path, this is logged so
                            // that the setting can be checked.
                            if (!hit) logApplyRule27DisablePathsWhenOthersComing(
                                e,
                                "rule27 ${rule.name} none path matches"
                            )

                        } else {
                            logApplyRule27DisablePathsWhenOthersComing(e, "rule27 ${rule.name} none friend matches")
                        }
                    }
                }
            }
    }

    private fun isFriendMatchesRule27(
        rule: Rule27DisablePathsWhenOthersComing.RuleDetail,
        f: SmartAgv2403
    ) = run {
        val p = f.nextPassingPoint()
        val g = f.destPoint();
        rule.isFriendGoalMatches(p.x, p.y) || rule.isFriendGoalMatches(g.x, g.y)
    }
//</editor-fold>

    //<editor-fold desc="Rule 29: 禁行转灯">
    fun applyRule29DisableTurning(e: BeforeCollectingObstaclesEvent) {
        // Rule 29 needs a current position, and logs a warning when there is none. An item applies
        // when the robot's position matches and the move from the from position to the current
        // position matches the coming direction.
        val robot = e.robot
        val posx = robot.posx()
        val posy = robot.posy()
        val scene = robot.scenemodel()
        val pos = robot.pos()
        if (pos == null) {
            logApplyRule29DisableTurning(e, "return WARNING pos null")
            return
        }
        val from = robot.frompos();
        Rule29DisableTurning.cachedlist.bysceneid(scene.info.sceneId)
            .forEach { c ->
                c.items.forEach { rule ->
                    if (rule.isPositionMatches(posx, posy) && rule.isComingMatches(
                            from, pos
                        )
                    ) {
                        // Finds the turning point at the item's coordinates and disables its
                        // leaving paths that the item matches. When no point exists there, nothing
                        // happens.
                        scene.pointOf(rule.turning.x, rule.turning.y)?.also { turning ->
                            turning.leavingPathList
                                .filter { p -> rule.isLeavingMatches(p) }
                                .forEach { p ->
                                    e.disabledpaths.add(p.longkey);
                                    logApplyRule29DisableTurning(e, "rule29 ${rule.name} ${p.key}")
                                }

                        }
                    }
                }
            }
    }
//</editor-fold>

    //<editor-fold desc="Rule 36: 基于小车车目的地的路径管控">
    private fun applyRule36PathDisabledByGoals(e: BeforeCollectingObstaclesEvent) {
        val goal = e.goal;
        val robot = e.robot;
        val scene = robot.scenemodel()
        Rule36PathDisabledByGoals.cachedlist.bysceneid(e.robot.info.sceneId)
            .forEach { rule ->
                rule.items.forEach { item ->
                    if (item.isGoalDenied(goal.x, goal.y)) {
                        // The return@forEach jumps refer to the innermost items.forEach lambda, so
                        // a missing from or to point skips only that item.
                        val from = scene.pointOf(item.from.x, item.from.y) ?: return@forEach;
                        val to = scene.pointOf(item.to.x, item.to.y) ?: return@forEach;
                        // A path is disabled only if the scene really has a leaving path from
                        // `from` to `to`.
                        if (from.leavingPathList.any { it.dst.pointId == to.pointId }) {
                            e.addDisabledPath(from, to);
                            logApplyRule36PathDisabledByGoals(
                                e,
                                "rule36 disabled ${from.pointId}>${to.pointId}"
                            )
                        }

                    }

                }
            }

    }
//</editor-fold>

    //<editor-fold desc="Rule 42: 泊车点待泊位车体当成障碍物">
    private fun applyRule42ParkingChasAsObstacle(e: BeforeCollectingObstaclesEvent) {
        val robot = e.robot
        // Rule 42 is off unless at least one of the scene's entries is enabled.
        if (Rule42ParkingChasAsObstacle.cachedlist.bysceneid(robot.info.sceneId).none { it.enabled }) {
            return
        }
        val task = robot.task();
        // Rule 42 applies only while the robot itself runs a parking task.
        if (task.modelCode != TaskModelCode.parking.code) return;

        val friendlist = getFriendChasList(robot).takeIf { it.isNotEmpty() } ?: return

        friendlist.forEach ff@{ f ->
            if (f.robotstate()?.chasStateFlag != ChasStateFlag.idle.code) return@ff
            f.pos()?.also { p ->
                if (p.modelcode != PointModelCode.parkingarea) return@ff;
                // Each idle friend standing on a parking-area point gets a static chassis shape at
                // that point and angle. The obstacle carries this robot's id, with the friend id
                // only in the cause, and it is skipped if it overlaps this robot's own shape.
                val shape = f.collisionmanager().staticchas(f.info, p.x, p.y, f.chasangle())
                addSafeObstacle(e, shape, "rule42(a=${f.robotId})");
            }
        }
    }

//</editor-fold>

    fun handleBeforeLockingShapeEvent(e: BeforeLockingShapeEvent) {
        // An event for a robot id that RobotLsmService does not know is ignored.
        val agv = RobotLsmService.get(e.robotid) ?: return
        applyRule32PlusLocking(agv, e);
    }

    fun applyRule32PlusLocking(
        robot: SmartAgv2403,
        e: BeforeLockingShapeEvent
    ) {
        // Plus shapes are added only to locking in the default collision layer.
        if (e.zoneid != CollisionLayers.DefaultLayer.no) return;

        val goal = robot.destPoint();
        val npp = robot.nextPassingPoint()
        // The destination and the next passing point choose the rule 32 entries, and the event's
        // shape is the starting shape for the chain.
        val pluslist = calcPlusLockingShapes(robot, goal, npp, e.shape);
        if (pluslist.isEmpty()) return;
        e.pluslist.addAll(pluslist)
    }


    //<editor-fold desc="Rule 47: 基于小车车位置的路径管控">
    fun applyRule47PathDisabledByFriends(e: BeforeCollectingObstaclesEvent) {
        val robot = e.robot;
        val scene = robot.scenemodel()
        val pos = robot.pos() ?: return;

        // Friends are reduced to coordinate pairs. The absence of friends is logged and ends the
        // method.
        val fl = getFriendChasList(robot).map {
            doubleArrayOf(it.posx(), it.posy())
        }.takeIf { it.isNotEmpty() }
            ?: run { logApplyRule47PathDisabledByFriends(e, "fl.isEmpty"); return }

        val denylist = ArrayList<Long>();
        Rule47PathDisabledByFriends.cachedlist.bysceneid(scene.info.sceneId)
            .forEach { c ->
                c.rulelist.forEach { rule ->
                    if (!rule.isPositionMatches(pos.x, pos.y)) return@forEach
                    // An item applies only when the robot's position and its id both match and
                    // some friend stands in the item's friend area.
                    if (!rule.isRobotIDMatches(robot.robotId)) return@forEach

                    if (!fl.any { f -> rule.isFriendMatches(f[0], f[1]) }) return@forEach;
                    val fp = scene.pointOf(rule.from.x, rule.from.y) ?: return@forEach
                    val tp = scene.pointOf(rule.to.x, rule.to.y) ?: return@forEach

                    // The path key is built from the two point ids without checking that such a
                    // path exists, unlike rule 36.
                    val k = PathModel.longkeyof(fp.pointId, tp.pointId);
                    denylist.add(k);
                    logApplyRule47PathDisabledByFriends(e, "${rule.name} ${fp.pointId} to ${tp.pointId}")
                }
            }
        if (denylist.isNotEmpty())
            e.disabledpaths.addAll(denylist)
    }
//</editor-fold>

    private fun logRoadway(robot: SmartAgv2403, msg: Any) {
        // Each log helper passes the robot id and a fixed method label to info. Some labels are
        // shortened to just the rule number.
        info(robot.robotId, "roadway", msg)
    }

    private fun logAddSafeObstacle(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "addSafeObstacle", msg)
    }

    private fun logHandleAfterLockingShapeEvent(e: AfterLockingShapeEvent, msg: Any) {
        info(e.robotid, "handleAfterLockingShapeEvent", msg)
    }

    private fun logHandleFifoZone(e: AfterLockingShapeEvent, msg: Any) {
        info(e.robotid, "handleFifoZone", msg)
    }

    private fun logCalcPlusLockingShapes(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "calcPlusLockingShapes", msg)
    }

    private fun logApplyRule25ForceRadarFlag(e: BeforeChasMovingEvent, msg: Any) {
        info(e.robot.robotId, "applyRule25ForceRadarFlag", msg)
    }

    private fun logApplyRule10FlowZone(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule10FlowZone", msg)
    }

    private fun logHandleAfterSettingGoalEvent(e: AfterSettingGoalEvent, msg: Any) {
        info(e.robot.robotId, "handleAfterSettingGoalEvent", msg)
    }

    private fun logIsPrelockingCircleShape(robotid: Long, msg: Any) {
        info(robotid, "isPrelockingCircleShape", msg)
    }

    private fun logApplyRule20DisablePathsWhenParking(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule20DisablePathsWhenParking", msg)
    }

    private fun logToRemoveFifoPriority(robot: SmartAgv2403, msg: Any) {
        info(robot.robotId, "toRemoveFifoPriority", msg)
    }

    private fun logApplyRule24AndRule59(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule24AndRule59", msg)
    }

    private fun logApplyRule27DisablePathsWhenOthersComing(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule27", msg)
    }

    private fun logApplyRule29DisableTurning(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule29", msg)
    }

    private fun logApplyRule36PathDisabledByGoals(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule36", msg)
    }

    private fun logApplyRule42ParkingChasAsObstacle(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule42", msg)
    }

    private fun logApplyRule32PlusLocking(e: BeforeLockingShapeEvent, msg: Any) {
        info(e.robotid, "applyRule32PlusLocking", msg)
    }

    private fun logApplyRule47PathDisabledByFriends(e: BeforeCollectingObstaclesEvent, msg: Any) {
        info(e.robot.robotId, "applyRule47", msg)
    }
}
