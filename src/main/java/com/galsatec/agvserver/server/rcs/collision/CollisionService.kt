/*
 * Provides one collision manager per scene and turns a robot's planned route into the list of
 * shapes it will sweep. A lookup first raises an event that may supply a manager. Otherwise a
 * manager is created once per scene and kept in a shared map. Route shapes are rectangles between
 * consecutive points, plus circles wherever the heading must turn. Each result is cached under a
 * key built from robot, scene, chassis dimensions, start point, path and angle.
 */
package com.galsatec.agvserver.server.rcs.collision

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.event.BeforeGettingCollisionManagerEvent
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.v2.JtsCollisionManager
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.StaticRulesPlanningService
import com.galsatec.common.strings.DoubleExtension.format
import com.google.common.cache.CacheBuilder
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

object CollisionService{
    val gDefaultZone = CollisionLayers.DefaultLayer.no
    val gSpecialZone = CollisionLayers.EscapeLayer.no


    private val items = ConcurrentHashMap<Long, ICollisionManager>()
    private val logger = LoggerFactory.getLogger(CollisionService::class.java)
    private fun info(method:String,msg:Any?){
        if (logger.isInfoEnabled){
            msg?.also {
                logger.info("<${javaClass.simpleName}.$method> $it")
            }
        }
    }
    /**
     * Uses the handler's manager only when the event is marked handled and carries a non-null
     * manager; otherwise falls back to the per-scene map.
     */
    fun of(sceneId : Long) : ICollisionManager{
        val beforeGetting = BeforeGettingCollisionManagerEvent(sceneId)
        EventBusService.raise(beforeGetting)
        if (beforeGetting.handled){
            beforeGetting.manager?.also {
                return it
            }
        }

       // Locking the map makes check-then-create one step, so concurrent callers for the same
       // scene share a single manager.
       return synchronized(items) {
           items[sceneId] ?: JtsCollisionManager(sceneId).also { items[sceneId] = it }
        }
    }

    /**
     * Entries expire 600 seconds after last access, and the cache holds at most 16384 shape lists.
     */
    private val shapecache = CacheBuilder.newBuilder()
        .expireAfterAccess(600, TimeUnit.SECONDS)
        .maximumSize(1024*16)
        .build<String,List<IShape>>()

    fun shapebypath(robotinfo: RobotInfo, from:PointModel, pointlistofpath:List<PointModel>, chasangle :Double) : List<IShape>{
        // Dimensions, and later the angle, enter the key as formatted strings, so values that
        // format alike share one cache entry.
        val ss = arrayOf(
            robotinfo.chasLength.format(2),
            robotinfo.chasWidth.format(2),
            robotinfo.chasRadius.format(2),
            robotinfo.radarLength.format(2)
        )

        val pl = pointlistofpath.map { it.handle }
        val pairs = arrayOf(
            Pair("r",robotinfo.robotId),
            Pair("s",robotinfo.sceneId),
            Pair("lwr",ss.asList()),
            Pair("f",from.handle),
            Pair("pl",pl),
            Pair("a",chasangle.format(1)),
        )
        // A sorted map fixes the order of the key parts, so the same inputs always give the same
        // key string.
        val shapekey = sortedMapOf(*pairs).toString()
        val cachelist = shapecache.getIfPresent(shapekey)
        cachelist?.also {
            return it
        }
        val collision = of(robotinfo.sceneId)

        var p0 = from
        // a0 is the heading carried along the route, starting from the given chassis angle.
        var a0 = PointHelper.normalize_degree_0to360(chasangle)
        val shapelist = mutableListOf<IShape>()
        val rotateradius = robotinfo.minradius()
        pointlistofpath.forEach { p ->
            p0.also {
                // A point repeating the current point, such as a path that starts at from, adds no
                // shape.
                if (it.pointId == p.pointId){
                    return@forEach
                }
                // Each step must follow an existing leaving path; a gap throws here, and nothing
                // is cached for that key.
                val path = it.leavingPathList.find { p1 -> p1.dst.pointId == p.pointId } ?: throw IllegalArgumentException("none path from ${it.pointId} to ${p.pointId}")
                val sidemove = path.sideMove()
                if (! sidemove){
                    val forwardangle = PointHelper.normalize_degree_0to360(path.angle())
                    val backwardangle = PointHelper.normalize_degree_0to360(forwardangle + 180)
                    // A direction the path does not allow keeps 360, so the allowed direction wins
                    // the comparison below.
                    var deltaf = 360.0
                    var deltab = 360.0
                    if (path.forwardFlag){
                        deltaf = PointHelper.absdeltaangle(forwardangle,a0)
                    }
                    if (path.backwardFlag){
                        deltab = PointHelper.absdeltaangle(backwardangle,a0)
                    }
                    val deltaangle = deltaf.coerceAtMost(deltab)
                    // Example: heading 0 and a path at 90 that allows only forward gives deltaf 90
                    // and deltab 360, so deltaangle is 90. If that reaches MaxAngle, a circle of
                    // the minimum turning radius is added at the step's start.
                    if (deltaangle >= RobotTolerance.MaxAngle.value){
                        shapelist.add(collision.createCircleShape(it.x,it.y,rotateradius))
                    }
                    // The robot takes whichever direction needs the smaller turn, and that becomes
                    // the heading for the next step; side moves leave the heading unchanged.
                    a0 = if (deltaf <= deltab){forwardangle}else{backwardangle}
                }

                val rectangle = collision.rectangle(robotinfo,it.x,it.y,p,sidemove)
                shapelist.add(rectangle)

                p0 = p
            }
        }
        (pointlistofpath.lastOrNull())?.also {
            if (it.rotateFlag){
             if (StaticRulesPlanningService.isPrelockingCircleShape(robotinfo.robotId,robotinfo.sceneId,from,it)){
                 shapelist.add(collision.createCircleShape(it.x,it.y,rotateradius))
                 }
            }
        }
        shapecache.put(shapekey,shapelist)
        return shapelist
    }
    private fun shapebypath_log(msg:Any?){
        info("shapebypath",msg)
    }
    /**
     * Walks the merged segments in order and keeps each segment's first and last points by first
     * occurrence of their id, so an end shared by neighbouring segments appears once.
     */
    fun getturningpoints(pointlist:List<PointModel>) : List<PointModel>{
        val pl = mutableListOf<PointModel>()
        val pointset = mutableSetOf<Any>()
        PointHelper.mergePathByAngle(pointlist).forEach {
            it.first.also { p ->
                if (!pointset.contains(p.pointId)){
                    pointset.add(p.pointId)
                    pl.add(p)
                    }
                }
            it.last.also { p ->
                if (!pointset.contains(p.pointId)){
                    pointset.add(p.pointId)
                    pl.add(p)
                }
            }
        }
        return pl
    }
}
