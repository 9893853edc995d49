/*
 * Holds a robot's settings joined with its model's chassis and protocol settings, and loads them
 * from agv_robot and agv_model through a Wood DbContext. Every query appends a where clause to the
 * shared sqlSelectRobot text, maps rows to RobotEntity and converts each with toRobotInfo.
 * Instance methods derive rotation radii and a display number from the fields.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.constant.RobotTolerance
import kotlin.math.pow
import org.noear.wood.DbContext

class RobotInfo {

    companion object {
        /**
         * One shared default instance with mutable fields, so anything written to it is seen by
         * every holder.
         */
        val Empty = RobotInfo()

        /**
         * Base select shared by the robot queries; the inner join drops robots whose model_id has
         * no agv_model row, and dates are cast to char, giving text values.
         */
        val sqlSelectRobot:String = """
                select 
                    r.robot_id
                    , r.robot_sn
                    , r.robot_no
                    , r.robot_name
                    , r.model_id
                    , cast(r.production_date as char) as production_date
                    , r.qa_person
                    , r.remark
        
                    , r.creator_id
                    , r.updator_id
                    , r.scene_id
                    , r.min_battery
                    , r.max_speed
                    , r.charging_threshold
                    , r.charging_end_threshold
                    , r.maintenance_flag
                    , r.maintenance_auto_assist
        
                    , m.model_name
                    , m.chas_length
                    , m.chas_width
                    , m.chas_radius
                    , m.radar_length
                    , m.max_layer
                    , m.virtual_flag
                    , m.vda_enabled
                    , m.vda_manufacturer
                    , m.vda_version
                    , m.vda_tray_rotate
                    , m.side_move_enabled
        
                    , cast(r.create_time as char) as create_time
                    , cast(r.update_time as char) as update_time
                from 
                    agv_robot r 
                    join agv_model m on r.model_id=m.model_id"""

        /**
         * A blank since returns every robot; otherwise since is bound as a parameter, so only rows
         * with update_time at or after it come back. The 1=1 gives both branches the same where
         * form.
         */
        fun listChangedRobots(since: String = ""): List<RobotInfo> =
            if (since.isNotBlank())
                this.selectWithArgs("""
                where 
                    1=1
                    and r.update_time>=?
            """, since)
            else
                this.select("""
                where 
                    1=1
            """)

        /**
         * Appends the where text to the base select and binds args to its ? placeholders in order.
         */
        private fun selectWithArgs(where: String, vararg args: Any): List<RobotInfo> {
            val sql = """
                ${sqlSelectRobot}
                ${where}
            """.trimIndent()
            val db: DbContext = IWoodORM.instance().context()
            val list = db.sql(sql, *args).getList(RobotEntity::class.java)
            return list.map { it.toRobotInfo() }
        }

        /**
         * Appends where as literal SQL with no parameters; a null or blank where selects all
         * robots.
         */
        fun select(where:String?): List<RobotInfo> {
            val sql = """
                ${sqlSelectRobot}
                ${if (where.isNullOrBlank()) "" else where}
            """.trimIndent()
            val db: DbContext = IWoodORM.instance().context()
            val list = db.sql(sql).getList(RobotEntity::class.java)
            return list.map { it.toRobotInfo() }
        }

        /**
         * Reads only the robot_id column from agv_robot, without the agv_model join, so robots
         * lacking a model row are still listed.
         */
        fun listIds(): List<Long> {
            val sql = """
                select robot_id from agv_robot r 
            """.trimIndent()
            val db: DbContext = IWoodORM.instance().context()
            val array = db.sql(sql).getArray<Long>("robot_id")
            return array
        }

        /**
         * Matches model names containing modelName anywhere, since it is wrapped in % wildcards,
         * e.g. "X" becomes "%X%".
         */
        fun listByModelName(modelName: String): List<RobotInfo> = this.selectWithArgs("""
                where
                    m.model_name like ?
            """.trimIndent(), "%${modelName}%")

        /**
         * The Boolean is written into the SQL as the text true or false.
         */
        fun listByVirtualFlag(flag: Boolean): List<RobotInfo> = this.select("""
                where
                    m.virtual_flag=${flag}
            """.trimIndent())

        /**
         * Inserts the id into the SQL and returns the first row, or null when no robot has that
         * id.
         */
        fun  getByRobotID(robotId: Long): RobotInfo? = this.select("""
                where
                    r.robot_id=${robotId}
            """.trimIndent()).firstOrNull()
    }

    var robotId: Long = 0

    var robotSn: String? = null
    var robotName: String? = null
    var modelId: Int = 0
    var modelName: String? = null
    var productionDate: String? = null
    var qaPerson: String? = null
    var remark: String? = null
    var creatorId: Long = 0
    var createTime: String? = null
    var updatorId: Long = 0
    var updateTime: String? = null
    /**
     * Volatile, so a write from one thread is visible to readers on other threads without locking.
     */
    @Volatile var sceneId: Long = 0
    var minBattery: Long = 0
    var maxSpeed: Long = 0

    var chasLength: Double = 1.7 // 车身长度
    var chasWidth: Double = 1.1 // 车身宽度
    var chasRadius: Double = 1.0 // 自旋安全半径

    var radarLength: Double = 0.5 // 雷达长度

    var maxLayer: Int = 5

    var chargingThreshold: Int = 30 // 充电阈值
    var chargingEndThreshold: Int = 80 // 充电结束阈值

    var virtualFlag: Boolean = false // 虚拟小车

    var robotNo: Int = 0

    var maintenanceFlag: Boolean = false

    var maintenanceAutoAssist: Boolean = true

    var vdaEnabled: Boolean = false
    var vdaManufacturer: String? = null
    var vdaVersion: String = "V2.0.0"

    var vdaTrayRotate: Boolean = true

    fun isVdaTrayRotateSupported(): Boolean = vdaTrayRotate

    var sideMoveEnabled: Boolean = false

    fun canSideMove(): Boolean = sideMoveEnabled

    /**
     * Uses the configured spin radius when positive; a zero or negative chasRadius falls back to
     * maxradius, about 1.012 for the default 1.7 by 1.1 body.
     */
    fun minradius(): Double {
        return if (this.chasRadius > 0) this.chasRadius else this.maxradius()
    }

    /**
     * Takes the larger of chasRadius and half the body diagonal; with the defaults, sqrt(1.7² +
     * 1.1²) = sqrt(4.10) ≈ 2.025, halved ≈ 1.012, which beats chasRadius 1.0.
     */
    fun maxradius(): Double {
        //车身对角线的一半
        val a: Double = Math.sqrt(chasLength.pow(2)+chasWidth.pow(2)) / 2
        return chasRadius.coerceAtLeast(a)
    }

    /**
     * Never below RobotTolerance.MinSafeDistance, whatever the chassis values give.
     */
    fun safeRotationRadius(): Double =
        minradius().coerceAtLeast(RobotTolerance.MinSafeDistance.value)

    fun isVirtualRobot(): Boolean {
        return virtualFlag
    }

    /**
     * A positive robotNo wins; otherwise robotId narrowed to Int is used, e.g. robotNo 0 and
     * robotId 12 give 12.
     */
    fun no(): Int = if (robotNo > 0) robotNo else robotId.toInt()

    override fun toString(): String {
        return "RobotInfo(robotId=$robotId, robotSn=$robotSn, robotName=$robotName, modelId=$modelId, modelName=$modelName, productionDate=$productionDate, qaPerson=$qaPerson, remark=$remark, creatorId=$creatorId, createTime=$createTime, updatorId=$updatorId, updateTime=$updateTime, sceneId=$sceneId, minBattery=$minBattery, maxSpeed=$maxSpeed, chasLength=$chasLength, chasWidth=$chasWidth, chasRadius=$chasRadius, radarLength=$radarLength,maxLayer=$maxLayer, chargingThreshold=$chargingThreshold, maintenanceFlag=$maintenanceFlag, maintenanceAutoAssist=$maintenanceAutoAssist, vdaEnabled=$vdaEnabled, vdaManufacturer=$vdaManufacturer, vdaVersion=$vdaVersion, vdaTrayRotate=$vdaTrayRotate, sideMoveEnabled=$sideMoveEnabled)"
    }

    /**
     * Copies every field one by one into a new instance, so a field added to the class must also
     * be added here or the copy keeps its default.
     */
    fun copy(): RobotInfo {
        val info = RobotInfo()
        info.robotId = robotId

        info.robotSn = robotSn
        info.robotName = robotName
        info.robotNo = robotNo
        info.modelId = modelId
        info.modelName = modelName
        info.productionDate = productionDate
        info.qaPerson = qaPerson
        info.remark = remark
        info.creatorId = creatorId
        info.createTime = createTime
        info.updatorId = updatorId
        info.updateTime = updateTime
        info.sceneId = sceneId
        info.minBattery = minBattery
        info.maxSpeed = maxSpeed
        info.chasLength = chasLength
        info.chasWidth = chasWidth
        info.chasRadius = chasRadius
        info.radarLength = radarLength
        info.maxLayer = maxLayer
        info.chargingThreshold = chargingThreshold
        info.chargingEndThreshold = chargingEndThreshold
        info.virtualFlag = virtualFlag
        info.maintenanceFlag = maintenanceFlag
        info.maintenanceAutoAssist = maintenanceAutoAssist
        info.vdaEnabled = vdaEnabled
        info.vdaManufacturer = vdaManufacturer
        info.vdaVersion = vdaVersion
        info.vdaTrayRotate = vdaTrayRotate
        info.sideMoveEnabled = sideMoveEnabled
        return info
    }
}
