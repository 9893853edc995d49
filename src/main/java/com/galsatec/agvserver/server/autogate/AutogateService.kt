/*
 * Guards robot moves near automatic gates and keeps gates open for the robots using them. A hook
 * on BeforeChasMovingEvent checks whether a robot's planned points come within 0.2 of a gate in
 * its scene. It then cancels the move unless that gate has a fresh opened status, and registers a
 * keep-open validator when the gate is opened or closed. Status results from the global bus fill
 * gStatusMap, and a one-second timer walks gKeepOpenMap to publish start or stop commands. Gate
 * rows come from the DAO and are cached for 30 seconds.
 */
package com.galsatec.agvserver.server.autogate

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.pubsub.client.PublishRequest
import com.galsatec.agvserver.server.pubsub.model.autogate.AutogateActionNotify
import com.galsatec.agvserver.server.pubsub.model.autogate.AutogateStatusResult
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.event.BeforeChasMovingEvent
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.GlobalEventBus
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object AutogateService : ServiceBase()
{
    /**
     * Single entry under KEY_ALL, so the whole gate list is reloaded at most once per 30 seconds
     * after each write.
     */
    private val gGateCache: Cache<Int, List<AutogateEntity>> =
        CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.SECONDS).build()
    private val KEY_ALL=1
    private val GATE_STATUS_TIMEOUT=Duration.ofSeconds(3)
    /**
     * Latest status per gate number, replaced by each incoming result and never removed here;
     * staleness is judged by expired().
     */
    private val gStatusMap=ConcurrentHashMap<Int,AutogateStatusResult>()
    /**
     * At most one validator per gate number, so a later robot registering the same gate replaces
     * the earlier one.
     */
    private val gKeepOpenMap=ConcurrentHashMap<Int,IKeepOpenValidator>()

    init
    {
        // Moves are checked before they start, and setting cancelled on the event is how a move is
        // refused.
        EventBusService.hook(BeforeChasMovingEvent::class,10.0,::onChasMoving)
        GlobalEventBus.hook(AutogateStatusResult::class,::handleAutogateStatusResult)
        raise("afterInit")
    }

    private fun log(method:String,msg:Any?)
    {
        InfluxLogger.log(InfluxTable.root, 0L,
                this::class.java.simpleName,
                method,
                msg)
    }

    fun afterInitThen_100_startKeepOpenTimer()
    {
        // Created once and shared by every tick, so launchwhenidle sees the same flag on each run.
        val inexec=Mutable(false)

        TimerService.timer(
                Duration.ofSeconds(5).toMillis(),
                Duration.ofSeconds(1).toMillis())
        {
            Helpers.launchwhenidle(inexec,true,::onKeepOpen)
            true
        }
    }

    //keeps a gate open while its validator still accepts the robot,
    //otherwise stops keeping it open and drops the entry.
    private fun onKeepOpen()
    {
        // Read once per tick, so every entry in this pass is checked against the same gate
        // snapshot.
        val gl= allgates()

        gKeepOpenMap.entries.forEach { (_,v) ->

            val gateno=v.gateno()
            val robotid=v.robotid()

            val g=gl.firstOrNull { gateno==it.gateno }
            // A gate missing from the table gets the stop action 110 and is dropped, just like a
            // failed validation.
            if(g==null)
            {
                sendKeepCmd(gateno,110, robotid)
                gKeepOpenMap.remove(gateno)
            }
            else if(!v.validate(g))
            {
                sendKeepCmd(gateno,110, robotid)
                gKeepOpenMap.remove(gateno)
            }
            else
            {
                //keep it open.
                sendKeepCmd(gateno,111, robotid)
            }
        }
    }

    fun onChasMoving(e: BeforeChasMovingEvent)
    {
        // A move already cancelled by another handler is left alone, and moves whose planned
        // points hit no gate pass untouched.
        if(e.cancelled) return

        val g=hit(e)?:return

        val gs=gStatusMap[g.gateno]
        // A missing or stale status blocks the move; expired() also treats status 3 as expired.
        if(gs==null||gs.expired())
        {
            e.cancelled=true
            chasMovingLog(e,"WARNING gate ${g.gateno} status expired")
            return
        }

        when
        {
            gs.status==3-> //error
            {
                e.cancelled=true
                chasMovingLog(e,"WARNING gate ${g.gateno} ERROR")
            }

            // The move waits, but registering the entry makes the next timer tick send the start
            // action 111.
            gs.status==2-> //closed
            {
                e.cancelled=true
                toKeepDoorOpen(e.robot,g)
                chasMovingLog(e,"WARNING gate ${g.gateno} CLOSED")
            }

            gs.status==1-> //opened
            {
                toKeepDoorOpen(e.robot,g)
                chasMovingLog(e,"gate ${g.gateno} OPENED")
            }
        }
    }

    private fun toKeepDoorOpen(robot: SmartAgv2403, g: AutogateEntity)
    {
        gKeepOpenMap[g.gateno]=KeepOpenValidatorImpl(robot.robotId,robot.info.sceneId,g.gateno)
    }

    fun hit(e: BeforeChasMovingEvent): AutogateEntity?
    {
        return hit(e.robot.info.sceneId,getPlannedPoints(e.robot))
    }

    fun getPlannedPoints(robot:SmartAgv2403):List<PointModel>
    {
        // Without a known position, PointModel.gEmptyPoint is used so the list still gets an
        // entry.
        val src= robot.pos()?: PointModel.gEmptyPoint

        val dst= robot.nextPassingPoint()

        //if not found(when actualPathList is empty, or specified point could not be found):
        //take all.

        val al= robot.getActualPathList()
            .map {
                it.dst
            }
            .takeWhile {
                // Keeps path destinations up to, not including, the next passing point; if that
                // point is absent or the path is empty, all of them are kept.
                it.pointId!=dst.pointId
            }

        // distinctBy keeps the first point per pointId, so path A,B with next point C gives
        // A,B,src,C.
        return (al+src+dst).distinctBy {
            it.pointId
        }
    }

    fun hit(
        sceneid:Long,
        pl: List<PointModel>): AutogateEntity?
    {
        val gl=allgates().filter { sceneid==it.sceneid }
        if(gl.isEmpty()) return null

        // A gate matches when PointHelper's distance to any planned point is at most 0.2; the
        // first match in table order is returned.
        val MIN_XY_MISS=0.2

        gl.forEach { g ->
            if(pl.any { p ->
                    PointHelper.getPoint2PointDistance(g.posx,g.posy, p.x,p.y)<=MIN_XY_MISS })
            {
                return g
            }
        }

        return null
    }

    fun handleAutogateStatusResult(e:AutogateStatusResult)
    {
        handleStatusLog(e)

        gStatusMap[e.gateno]=e
    }

    private fun AutogateStatusResult.expired(): Boolean
    {
        // Either condition makes the status expired: a time of 1000 ms checked at 4000 ms is 3000
        // ms old, which meets the 3-second limit.
        return setOf(
                status==3,
                Helpers.now()-time>=GATE_STATUS_TIMEOUT.toMillis())
                .any{ it }
    }

    fun allgates(): List<AutogateEntity>
    {
        var lc=gGateCache.getIfPresent(KEY_ALL)
        if (lc!=null) return lc

        // The second lookup under the lock stops concurrent callers from each reloading the table
        // after expiry.
        synchronized(gGateCache)
        {
            lc=gGateCache.getIfPresent(KEY_ALL)
            if (lc==null)
            {
                val l= IAutogateDAO.instance().loadall()
                gGateCache.put(KEY_ALL,l)
                return l
            }
            else
            {
                return lc!!
            }
        }
    }

    private fun keepOpenLog(msg:Any?)
    {
        log("onKeepOpen",msg)
    }

    private fun sendKeepCmd(gateno:Int, action:Int, robotid:Long)
    {
        // The command is published before the log line, so an unknown action skips only the log,
        // not the command.
        GlobalEventBus.raise(PublishRequest(AutogateActionNotify(gateno,action)))

        fun getPrefix():String?
        {
            return when(action)
            {
                110->"stop"
                111->"start"
                else->return null
            }
        }

        // Action 110 is logged as stop and 111 as start, and any other action returns without
        // logging.
        keepOpenLog("${getPrefix()?:return} open gate $gateno for robot $robotid")
    }

    private fun chasMovingLog(e: BeforeChasMovingEvent, msg:Any?)
    {
        InfluxLogger.log(InfluxTable.robot, e.robot.robotId,
                this::class.java.simpleName,
                "onChasMoving",
                msg)
    }

    private fun handleStatusLog(msg:Any?)
    {
        log("handleAutogateStatusResult",msg)
    }
}
