/*
 * Holds a fixed, ordered list of rule helpers and services, each used as a Runnable, and starts
 * them all from one run call. The registry is itself a Runnable, so a caller invokes or schedules
 * run, and an atomic flag makes sure the list is walked at most once. The helpers share no state
 * here beyond that flag.
 */
package com.galsatec.agvserver.server.staticrules

import com.galsatec.agvserver.server.areadenial.Rule118AreaDenialService
import com.galsatec.agvserver.server.controlled_zone.Rule115ControlledZoneService
import com.galsatec.agvserver.server.staticrules.rule38.Rule38PrelockingDirectionHelper
import com.galsatec.agvserver.server.staticrules.rule41.Rule41OutboundBillsMergeHelper
import com.galsatec.agvserver.server.staticrules.rule44.Rule44WaitingZoneHelper
import com.galsatec.agvserver.server.staticrules.rule48.Rule48FirstOneLockRoadwayDirHelper
import com.galsatec.agvserver.server.staticrules.rule49.Rule49AntiLoopHelper
import com.galsatec.agvserver.server.staticrules.rule50.Rule50JammedCarAsObstacleHelper
import com.galsatec.agvserver.server.staticrules.rule52.Rule52PrioritizedTakingOrderHelper
import com.galsatec.agvserver.server.staticrules.rule54.Rule54NoTurningWhenLiftBusyHelper
import com.galsatec.agvserver.server.staticrules.rule58.Rule58OptionalMovingHelper
import com.galsatec.agvserver.server.staticrules.rule74.Rule74DualDepthCheckingService
import com.galsatec.agvserver.server.staticrules.rules.Rule46MapFriendsAsObstacle
import com.galsatec.agvserver.server.staticrules.rules.Rule60OnlyOneTakesFlowlineInboundBill
import com.galsatec.agvserver.server.staticrules.rules.Rule61DisableRotateFlagWhenPointsNearHigherFriends
import com.galsatec.agvserver.server.staticrules.rules.Rule65DeadlockBlockerAsObstacle
import com.galsatec.agvserver.server.staticrules.rules.Rule66ForceRadarLen
import com.galsatec.agvserver.server.staticrules.rules.Rule71FlowoutBlocking
import com.galsatec.agvserver.server.staticrules.rules.Rule72DontLiftForPutting
import com.galsatec.agvserver.server.staticrules.rules.rule88.Rule88RandomBreakDeadlockService
import com.galsatec.agvserver.server.staticrules.rules.rule90.Rule90PrelockOutboundZoneService
import com.galsatec.agvserver.server.visualization.ObstacleVisualizationService
import com.galsatec.common.Helpers
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Declared as an object, so there is a single registry and a single runflag shared by every
 * caller.
 */
object StaticRuleHelperRegistry : Runnable {
    /**
     * Starts false, and run switches it to true with compareAndSet; nothing in this object ever
     * sets it back.
     */
    val runflag:AtomicBoolean=AtomicBoolean(false)
    /**
     * run starts these one after another in this list order. The Rule….register entries are
     * properties exposed by those rules, not the rule objects themselves.
     */
    val helperlist:List<Runnable> = listOf(
        StaticRulesPlanningService,
        Rule44WaitingZoneHelper,
        Rule48FirstOneLockRoadwayDirHelper,
        Rule41OutboundBillsMergeHelper,
        Rule49AntiLoopHelper,
        Rule50JammedCarAsObstacleHelper,
        Rule52PrioritizedTakingOrderHelper,
        Rule54NoTurningWhenLiftBusyHelper,
        Rule38PrelockingDirectionHelper,
        Rule58OptionalMovingHelper,
        Rule60OnlyOneTakesFlowlineInboundBill.register,
        Rule61DisableRotateFlagWhenPointsNearHigherFriends.register,
        Rule65DeadlockBlockerAsObstacle.register,
        Rule66ForceRadarLen.register,
        Rule71FlowoutBlocking.register,
        Rule72DontLiftForPutting.register,
        Rule74DualDepthCheckingService,
        Rule46MapFriendsAsObstacle.register,
        Rule88RandomBreakDeadlockService,
        Rule90PrelockOutboundZoneService,
        Rule115ControlledZoneService,
        Rule118AreaDenialService,
        ObstacleVisualizationService
    )

    // Starts every helper only once, even if run is called again
    override fun run() {
        // compareAndSet succeeds for just one caller, even when several threads call run at the
        // same time, and every later or concurrent caller returns here. The flag is set before any
        // helper starts, so a helper that fails does not let a later run start the list again.
        if(!runflag.compareAndSet(false,true)){
            return
        }
        for (hlp in helperlist){
            // Each helper's run is passed as a function reference to Helpers.runAndCatch rather
            // than being called directly.
            Helpers.runAndCatch(hlp::run)
        }
    }
}
