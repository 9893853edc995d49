/*
 * Models one map point keyed by its x/y coordinates, with routing, parking, radar, navigation and
 * vehicle-type flags. Equality and hashing use only x and y, while handle gives each instance its
 * own value from a shared counter. Neighbours come from the incoming and outgoing path lists.
 * Heading angles are parsed from the heading string on first call and then cached.
 */
package com.galsatec.agvserver.server.rcs.model

import com.galsatec.agvserver.server.constant.AgvRadarMode
import com.galsatec.agvserver.server.constant.AgvUnderRackAdjustMode
import com.galsatec.agvserver.server.constant.PointModelCode
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.common.strings.DoubleExtension.format
import com.galsatec.common.threading.ConcurrentLongAdder

data class PointModel(
    var x: Double,

    var y: Double
) {

    companion object {
        /**
         * Shared by every instance, including gEmptyPoint; each construction calls inc() on it to
         * set handle.
         */
        val gHandleCounter = ConcurrentLongAdder(0)

        /**
         * isEmpty checks identity, so another PointModel(0.0, 0.0) is equal to this sentinel but
         * is not empty.
         */
        val gEmptyPoint = PointModel(0.0, 0.0)

        /** Parse a comma-separated model_id list into a list of ints. */
        fun parseAllowedVehicleTypes(raw: String?): List<Int> {
            if (raw.isNullOrBlank()) return emptyList()
            // Entries that do not parse as ints are dropped, e.g. "3, 5,x" gives [3, 5]; null or
            // blank input gives an empty list.
            return raw.split(",").mapNotNull { it.trim().toIntOrNull() }
        }
    }

    val handle = gHandleCounter.inc()

    val id = PointHelper.xy2pt(x, y)

    var pointId = 0L

    var pointname: String? = null

    var locationFlag = false

    var parkflag = true

    var queueFlag = false

    var safeflag = false

    @Volatile
    var rotateFlag = true

    @Volatile
    var checkpointFlag = false

    var checkpointAngles: List<Double> = emptyList()

    var navigationFlag: Int = 0    // 0: qr, 1: slam

    var underRackAdjustMode = AgvUnderRackAdjustMode.no_limit

    var dodgeflag = true

    var modelcode: PointModelCode = PointModelCode.point

    var radarflag = true

    @Transient
    val leavingPathList = mutableListOf<PathModel>()

    @Transient
    val comingPathList = mutableListOf<PathModel>()

    var radarmode: Int = 1

    /**
     * Allowed VehicleType model_ids for this point. Empty = no restriction.
     */
    var allowedVehicleTypes: List<Int> = emptyList()

    /**
     * Comma-separated AGV preferred heading angles, e.g. "0,90,180,270".
     */
    var heading: String? = null

    /**
     * 设置自定义点位别名
     */
    var aliasName: String? = null

    private var _headingAngles: List<Double>? = null

    /**
     * Parses once, then returns the cached list on later calls, e.g. "0,90,abc" gives [0.0, 90.0];
     * a null heading gives an empty list.
     */
    fun headingAngles(): List<Double> {
        var hl = _headingAngles
        if (hl == null) {
            hl = heading?.let { hstr ->
                hstr.split(",").mapNotNull { it.toDoubleOrNull() }
            } ?: listOf()
            _headingAngles = hl
        }
        return hl!!
    }

    /**
     * Sources of incoming paths come first, then destinations of outgoing paths; distinctBy keeps
     * the first point for each id.
     */
    fun linkedPoints(): List<PointModel> {
        val pl = mutableListOf<PointModel>()
        pl += comingPathList.map { it.src }
        pl += leavingPathList.map { it.dst }
        return pl.distinctBy { it.id }
    }

    fun isEmpty() = this === gEmptyPoint

    fun isNotEmpty() = !isEmpty()

    fun isLocation() = locationFlag

    /**
     * Vehicle-type compatibility check. Empty whitelist = restriction not applied.
     * `modelId == 0` means no type constraint.
     */
    fun isVehicleTypeCompatible(modelId: Int): Boolean {
        // With allowed [2, 3], modelId 4 fails, 2 passes, and 0 always passes.
        if (modelId == 0) return true
        return allowedVehicleTypes.isEmpty() || modelId in allowedVehicleTypes
    }

    fun isQR() = navigationFlag == 0

    fun isSLAM() = navigationFlag == 1

    /**
     * 减速标志
     */
    fun slowspeed(): Boolean = AgvRadarMode.fromCode(radarmode).slowflag

    fun radaron(): Boolean = AgvRadarMode.fromCode(radarmode).radarflag

    /**
     * 雷达模式
     */
    fun radarmode(): Int {
        return radarmode
    }

    override fun toString(): String {
        return "PointModel(x=${x.format(3)}, y=${y.format(3)}, i=$pointId)"
    }

    /**
     * Hashes only x and y, matching equals, so points at the same coordinates collide regardless
     * of id or flags.
     */
    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PointModel) return false
        // Double compareTo treats NaN as equal to NaN and 0.0 as different from -0.0, which is
        // consistent with Double.hashCode.
        if (x compareTo other.x != 0) return false
        if (y compareTo other.y != 0) return false
        return true
    }


}
