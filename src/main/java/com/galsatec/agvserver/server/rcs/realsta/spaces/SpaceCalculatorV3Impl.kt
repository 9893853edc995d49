/*
 * Builds JTS-backed collision shapes and keeps each kind in its own Guava cache. Each cache is
 * keyed by a comma-joined string of rounded inputs. Every getter builds its key and returns the
 * cached value on a hit. On a miss it builds the shape through JtsShapeFactory, stores it and
 * returns it. getrotatespaces reuses getcircle, so a miss in the rotate cache can still be served
 * from the circle cache. getwaitspaces builds nothing.
 */
package com.galsatec.agvserver.server.rcs.realsta.spaces

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShape
import com.galsatec.agvserver.server.rcs.collision.v2.JtsShapeFactory
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

class SpaceCalculatorV3Impl(override val scene: SceneModel) : ISpaceCalculatorV3 {

    /**
     * Each cache drops an entry 24 hours after it was last read or written, and evicts entries
     * beyond its size cap. The chassis cache allows 400000 entries, the moving cache 20000, and
     * the circle and rotate caches 10000 each.
     */
    private val chascache = CacheBuilder.newBuilder()
        .expireAfterAccess(24, TimeUnit.HOURS)
        .maximumSize(40_0000)
        .build<String, IShape>()

    private val circlecache = CacheBuilder.newBuilder()
        .expireAfterAccess(24, TimeUnit.HOURS)
        .maximumSize(1_0000)
        .build<String, IShape>()

    private val movingcache = CacheBuilder.newBuilder()
        .expireAfterAccess(24, TimeUnit.HOURS)
        .maximumSize(2_0000)
        .build<String, List<IShape>>()

    private val rotatecache=CacheBuilder.newBuilder()
        .expireAfterAccess(24, TimeUnit.HOURS)
        .maximumSize(1_0000)
        .build<String, List<IShape>>()

    override fun getchas(info: RobotInfo, x: Double, y: Double, dir:Double): IShape {
        // Chassis sizes are rounded to tenths and coordinates to hundredths. For example, length
        // 1.2, width 0.8, x 3.456 and y 7.001 give 12,8,346,700, followed by the heading from
        // PointHelper.normalize_degree_0to360 times ten. Inputs that round alike share one shape.
        val k = sequenceOf(
            (info.chasLength * 10).roundToLong(),
            (info.chasWidth * 10).roundToLong(),
            (x * 100).roundToLong(),
            (y * 100).roundToLong(),
            (PointHelper.normalize_degree_0to360(dir) * 10).roundToLong(),
        ).joinToString(",");

        val ifPresent = chascache.getIfPresent(k)
        if (ifPresent != null) {
            return ifPresent;
        }

        // A miss builds the shape from the exact, unrounded inputs and the raw dir. Later hits
        // therefore return the shape of whichever caller first filled that key.
        val result = JtsShape(
            JtsShapeFactory.newchas(info.chasWidth, info.chasLength, x, y, dir)
        );

        chascache.put(k, result);
        return result;
    }

    override fun getcircle(info: RobotInfo, x: Double, y: Double): IShape {
        // The key holds only the minimum radius and the centre, each to hundredths, because a
        // circle has no heading.
        val k = sequenceOf(
            (info.minradius() * 100).roundToLong(),
            (x * 100).roundToLong(),
            (y * 100).roundToLong(),
        ).joinToString(",");

        val c = circlecache.getIfPresent(k);
        if (c != null) {
            return c;
        }

        val result = JtsShape(
            JtsShapeFactory.newcircle(
                x, y, info.minradius(),
            )
        );

        circlecache.put(k, result);
        return result;
    }

    override fun getmovingspaces(info:RobotInfo, srcloc: PointModel, dstloc: PointModel, dir:Double): List<IShape> {
        // Only the first matching leaving path counts. l is null when srcloc has no path to a
        // point with dstloc's pointId.
        val l = srcloc.leavingPathList.firstOrNull { it.dst.pointId==dstloc.pointId }
        // 路径自带雷达长度时优先使用, 否则用小车的雷达长度
        val radarlength=
            if (l!=null && l.radarLength>0){
                l.radarLength
            }else{
                info.radarLength
            }

        // The key holds the chosen radar length but not dir or any point id. Two point pairs at
        // the same rounded coordinates therefore share one entry.
        val k = sequenceOf(
            (info.chasLength * 10).roundToLong(),
            (info.chasWidth * 10).roundToLong(),
            (radarlength * 100).roundToLong(),
            (srcloc.x * 100).roundToLong(),
            (srcloc.y * 100).roundToLong(),
            (dstloc.x * 100).roundToLong(),
            (dstloc.y * 100).roundToLong(),
        ).joinToString(",")

        val ifPresent = movingcache.getIfPresent(k)
        if (ifPresent != null) {
            return ifPresent;
        }

        // The result is always a one-element list, built from the robot info, the source
        // coordinates and the destination point.
        val result = listOf(
            JtsShape(JtsShapeFactory.newpath(info, srcloc.x, srcloc.y, dstloc)),
        );
        movingcache.put(k, result);
        return result;
    }

    /**
     * 获取原地转向空间, 返回以最小半径为半径的圆
     * @param info
     * @param point
     */
    override fun getrotatespaces(info: RobotInfo, point: PointModel): List<IShape> {
        // This key has the same layout as circlecache's. The cached list wraps the same shape
        // instance that getcircle returns.
        val k = sequenceOf(
            (info.minradius() * 100).roundToLong(),
            (point.x * 100).roundToLong(),
            (point.y * 100).roundToLong(),
        ).joinToString(",");

        val ifPresent = rotatecache.getIfPresent(k)
        if (ifPresent != null) {
            return ifPresent;
        }

        val result = listOf(getcircle(info, point.x, point.y));

        rotatecache.put(k, result)
        return result;
    }

    /**
     * 获取停车占用空间, 目前不返回任何空间
     * @param info
     * @param point
     */
    override fun getwaitspaces(info: RobotInfo, point: PointModel, dir: Double): List<IShape> {


        // Neither point nor dir is read, so every robot and location gets the same empty list.
        return emptyList()
    }
}
