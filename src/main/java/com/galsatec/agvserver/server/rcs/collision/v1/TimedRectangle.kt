/*
 * Describes a square area around a point that is reserved only during a time window, and splits a
 * straight move into a chain of such squares. Each window is measured from a shared Mutable
 * offset, so all shapes built by one bypath call move in time together when that offset changes.
 * Expiry is read from the current clock on each call. Because of this, intersects, contains, area
 * and validate can return different results for the same object as time passes.
 */
package com.galsatec.agvserver.server.rcs.collision.v1

import com.galsatec.agvserver.server.rcs.collision.CompositeShape
import com.galsatec.agvserver.server.rcs.collision.IShape
import com.galsatec.agvserver.server.rcs.collision.Movement
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt

data class TimedRectangle (
        val offset: Mutable<Long>,
        val millis: Long,
        val duration: Long,
        val x: Double,
        val y: Double,
        val radius: Double
): IShape {

    companion object {
        /**
         * Widens every window by this much on both sides, so slices that are close in time still
         * count as overlapping.
         */
        val PaddingMillis : Long = 500
        val MaxDuration : Long = TimeUnit.DAYS.toMillis(365)
        /**
         * Duration given to the final slice, which is left at the path's end point.
         */
        val MinDuration : Long = TimeUnit.SECONDS.toMillis(4)

        fun bypath(
                offset: Mutable<Long>,
                millisoffset: Long,
                x0: Double,
                y0: Double,
                x1: Double,
                y1: Double,
                radius: Double,
                vmax: Double,
                vacc: Double,
                v0:Double = 0.0
        ):IShape {

            // 沿路径每 0.2 秒放一个带时间的矩形


            // totalsecs 包含 开始到结束动作的整体时间。
            val totalmeters = sqrt((y1 - y0).pow(2) + (x1 - x0).pow(2))
            val totalsecs = Movement.getTotalSeconds(
                    totalmeters = totalmeters,
                    vmax = vmax,
                    vacc = vacc,
                    vnow = v0
            )

            val shapelist:MutableList<IShape> = mutableListOf<IShape>()

            var t = 0.0
            // t is advanced before it is used, so the first slice is at 0.2 s and the last can lie
            // past totalsecs. For totalsecs 0.5, slices fall at 200, 400 and 600 ms, followed by
            // the end slice at 500 ms lasting 4000 ms.
            while( t < totalsecs ){
                t += 0.2
                val d = Movement.getPredictedPosition(
                        totalmeters = totalmeters,
                        vmax = vmax,
                        vacc = vacc,
                        vnow = v0,
                        seconds = t
                )

                // Position moves along the path by the travelled share of its length.
                val x = x0 + d / totalmeters * (x1 - x0)
                val y = y0 + d / totalmeters * (y1 - y0)

                val millis = millisoffset + (t*1000 ).roundToLong()
                val duration = (0.2 * 1000).roundToLong()

                shapelist.add( TimedRectangle(
                        offset = offset,
                        millis= millis,
                        duration=duration,
                        x=x,
                        y=y,
                        radius = radius
                ))
            }

            shapelist.add(TimedRectangle(
                    offset=offset,
                    millis= millisoffset + (totalsecs*1000).roundToLong(),
                    duration= MinDuration,
                    x =x1,
                    y = y1,
                    radius=radius
            ))


            return CompositeShape(shapelist)
        }
    }

    /**
     * Square of side 2 * radius centred on (x, y), built once at construction.
     */
    val rect = RectangleShape(
            left   = x - radius,
            right  = x + radius,
            top    = y + radius,
            bottom = y - radius
    )

    fun getTimeFrom():Long = offset.value + millis - PaddingMillis
    /**
     * End adds duration and padding on top of the unpadded start, so the window spans
     * duration plus 1000 ms.
     */
    fun getTimeTo():Long = offset.value + millis + this.duration + PaddingMillis
    fun isActive():Boolean{
        val now = Helpers.now()
        // Active uses the padded start but no end padding. The active span is therefore start-500
        // to start+duration-500 ms, shorter than the window used for expiry.
        val t0 = this.getTimeFrom()
        return t0 <= now && t0 + this.duration >= now
    }
    fun isNotActive():Boolean = !isActive()

    fun isExpired():Boolean{
        return this.getTimeTo() < Helpers.now()
    }

    fun isNotExpired():Boolean = !isExpired()



    override fun intersects(other: IShape): Boolean {
        when(other)
        {
            is TimedRectangle ->{

                if( this.isExpired() || other.isExpired()){
                    return false
                }

                // The padded windows must overlap, and touching counts. With offset 0, slices at
                // 1000 and 2000 ms lasting 200 ms give windows of 500..1700 and 1500..2700. These
                // overlap, so their squares are then tested.
                val t0 = max(this.getTimeFrom(), other.getTimeFrom())
                val t1 = min(this.getTimeTo(), other.getTimeTo())
                return if( t1 >= t0 ){
                    this.rect.intersects(other.rect)
                }else{
                    false
                }
            }
            is CircleShape,is RectangleShape->{
                // Static shapes are checked against expiry only, so a slice whose window has not
                // started yet still collides.
                return this.isNotExpired() && this.rect.intersects(other)
            }

            is CompositeShape -> {
                return other.children.any { this.intersects(it) }
            }
            else -> return false
        }
    }

    override fun contains(x: Double, y: Double): Boolean {
       if( this.isExpired() ){
          return false
       }
       return this.rect.contains(x, y)
    }

    override fun covers(other: IShape): Boolean {
        TODO("Not yet implemented")
    }

    override fun area(): Double {
        if( this.isExpired() ){
            return 0.0
        }
        return this.rect.area()
    }

    override fun validate(): Boolean {
        return this.isNotExpired()
    }

}
