/*
 * Keeps the settings of one scene: size, scale, position tolerances, charging and parking timers,
 * and on/off switches. Seven runtime values each sit in a one-element array that is also their
 * lock, so every get and set of them is synchronized and a write on one thread is seen by a later
 * read on another. The companion fetches the list of scene ids over a local REST call and holds
 * one shared empty scene.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.constant.SceneChargeFlag
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers

class MapScene {
    var sceneId: Long = 0
    var workplaceId: Long = 0
    var sceneName: String? = null
    var width: Double = 0.0
    var height: Double = 0.0
    var remark: String? = null
    var creatorId: Long = 0
    var createTime: String? = null
    var updatorId: Long = 0
    var updateTime: String? = null
    var slamId: Long = 0
    var scale: Long = 0
    @Deprecated("旋转半径已迁移到车型管理(agv_model.chas_radius)，请使用 robot.info.chasRadius")
    var safeDist: Double = 1.0
    var timedFlag: Boolean = false
    /**
     * Position and angle tolerances start from the RobotTolerance defaults and can be overwritten
     * per scene.
     */
    var maxXyMiss: Double = RobotTolerance.MaxXY.value
    var maxAngleMiss: Double = RobotTolerance.MaxAngle.value
    @Deprecated("maxLayer已迁移到型号管理(agv_model.max_layer)，请使用robot.info.maxLayer")
    var maxLayer: Int = 0
    // see constant.SceneChargeFlag
    var chargeFlag: String? = SceneChargeFlag.none.code
    var versionno: Int = 0
    var autoparkingseconds: Int = 0
    var idleChargePercentage: Int = 20
    /**
     * Each switch has its own array, so locking one never waits on another. Because get and set
     * lock separately, reading a value and then writing it back is not one atomic step.
     */
    private val _authChargingSeconds = intArrayOf(60)
    var autochargingseconds: Int get() = synchronized(_authChargingSeconds) { _authChargingSeconds[0] }
        set(value) = synchronized(_authChargingSeconds) { _authChargingSeconds[0] = value }
    private val _pauseFlag = booleanArrayOf(false)
    var pauseFlag: Boolean get() = synchronized(_pauseFlag) { _pauseFlag[0] }
        set(value) = synchronized(_pauseFlag) { _pauseFlag[0] = value }
    private val _billflag = booleanArrayOf(true)
    var billflag: Boolean get() = synchronized(_billflag) { _billflag[0] }
        set(value) = synchronized(_billflag) { _billflag[0] = value }
    private val _parkflag = booleanArrayOf(true)
    var parkflag: Boolean get() = synchronized(_parkflag) { _parkflag[0] }
        set(value) = synchronized(_parkflag) { _parkflag[0] = value }
    private val _charflag = booleanArrayOf(true)
    var charflag: Boolean get() = synchronized(_charflag) { _charflag[0] }
        set(value) = synchronized(_charflag) { _charflag[0] = value }
    private val _safedoorflag = booleanArrayOf(true)
    var safedoorflag: Boolean get() = synchronized(_safedoorflag) { _safedoorflag[0] }
        set(value) = synchronized(_safedoorflag) { _safedoorflag[0] = value }
    private val _fireflag = booleanArrayOf(false)
    var fireflag: Boolean get() = synchronized(_fireflag) { _fireflag[0] }
        set(value) = synchronized(_fireflag) { _fireflag[0] = value }

    companion object {
        val BASE = "/v1/local/rest/rcs/domain/MapScene"

        @Suppress("UNCHECKED_CAST")
        fun listIds(): List<Long> {
            val path = "$BASE/listIds"
            MagicHelper.api.get(path, emptyMap())?.let {
                val res = it as Map<*, *>
                if (Helpers.isTrue(res["ok"])) {
                    return res["idList"] as List<Long>
                }
            }
            return emptyList()
        }

        /**
         * This is one shared instance for the whole process, so any change to its fields is seen
         * by every user of emptyScene.
         */
        val emptyScene: MapScene = MapScene()
    }

    /**
     * Only sceneId, updateTime and versionno go into the string, so two instances that agree on
     * these three fields give equal strings even if other fields differ.
     */
    fun keystring(): String {
        return "MapScene(sceneId=$sceneId, updateTime=$updateTime, versionno=$versionno)"
    }

    /**
     * The synchronized values are read through their getters, so each one takes its own lock in
     * turn, and the resulting string is not a single consistent snapshot across them.
     */
    override fun toString(): String {
        return "MapScene(sceneId=$sceneId, workplaceId=$workplaceId, sceneName=$sceneName, width=$width, height=$height, remark=$remark, creatorId=$creatorId, createTime=$createTime, updatorId=$updatorId, updateTime=$updateTime, slamId=$slamId, scale=$scale, safeDist=$safeDist, timedFlag=$timedFlag, pauseFlag=$pauseFlag, maxXyMiss=$maxXyMiss, maxAngleMiss=$maxAngleMiss, maxLayer=$maxLayer, chargeFlag=$chargeFlag, autoparkingseconds=$autoparkingseconds, versionno=$versionno, autochargingseconds=$autochargingseconds, idleChargePercentage=$idleChargePercentage, billflag=$billflag, parkflag=$parkflag, charflag=$charflag, safedoorflag=$safedoorflag, fireflag=$fireflag)"
    }
}
