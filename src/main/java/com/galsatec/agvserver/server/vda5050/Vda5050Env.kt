/*
 * Works out the MQTT topics, vendor-specific choices and numeric tuning values for VDA5050
 * vehicles, using environment variables and each robot's RobotInfo. The manufacturer string from
 * RobotInfo is turned into a Vda5050Vendor, and that vendor then picks the topic prefix, protocol
 * version, manufacturer segment and instantActions suffix that mqttTopic joins together. The
 * subscribe-topic sets loop over the robots with VDA enabled in RobotInfoService and build one
 * uplink topic per robot. The object holds no cached state, so every call reads the environment
 * and RobotInfoService again.
 */
package com.galsatec.agvserver.server.vda5050

import com.galsatec.agvserver.server.domain.RobotInfo
import com.galsatec.agvserver.server.domain.service.RobotInfoService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.vda5050.spi.Vda5050Vendor
import java.util.LinkedHashSet
import java.util.Locale

/**
 * VDA5050 子集运行配置（环境变量）。
 */
object Vda5050Env {

    /**
     * Returns null when the variable is unset, which is different from set-but-empty, and
     * requirePresent depends on that difference.
     */
    private fun envRaw(name: String): String? = System.getenv(name)

    /**
     * Trimming keeps null for an unset variable, so callers can still tell it apart from an empty
     * value.
     */
    private fun envTrim(name: String): String? = envRaw(name)?.trim()

    fun log(msg: Any?) {
        InfluxLogger.log(InfluxTable.vda, 0L, "Vda5050Env", "log", msg)
    }

    /** 读取环境变量（去首尾空白），为空或空白时使用默认值 */
    fun requireNonBlank(name: String, defaultValue: String): String {
        // orEmpty turns an unset variable into an empty string, so one blank check covers unset,
        // empty and whitespace-only values; for example "  " gives defaultValue.
        val v = envTrim(name).orEmpty()
        return if (v.isBlank()) defaultValue else v
    }

    fun requirePresent(name: String, defaultValue: String): String {
        // Only a missing variable gives the default; a variable set to an empty or whitespace
        // value is returned as is, without trimming.
        return if (envRaw(name) == null) defaultValue else envRaw(name)!!
    }

    fun requirePositiveLong(name: String, defaultValue: String): Long {
        // The default goes through the same parsing, so a non-numeric default also fails; "abc"
        // throws IllegalStateException, while "0" or "-5" parse but fail require with
        // IllegalArgumentException.
        val v = requireNonBlank(name, defaultValue).toLongOrNull()
            ?: throw IllegalStateException("环境变量 $name 不是有效整数")
        require(v > 0) { "环境变量 $name 须为正数" }
        return v
    }

    fun requirePositiveDouble(name: String, defaultValue: String): Double {
        // "1e3" parses to 1000.0; "NaN" parses but NaN > 0 is false, so require rejects it.
        val v = requireNonBlank(name, defaultValue).toDoubleOrNull()
            ?: throw IllegalStateException("环境变量 $name 不是有效浮点数")
        require(v > 0) { "环境变量 $name 须为正数" }
        return v
    }

    /** MQTT 根 topic，取自 VDA5050_TOPIC_PREFIX，默认 VDA */
     fun mqttTopicPrefix(): String =
        envTrim("VDA5050_TOPIC_PREFIX")?.takeIf { it.isNotEmpty() } ?: "VDA"

    /**
     * 按车辆取 MQTT 根 topic：HUARAY 固定为 `uagv`，其它 vendor 用 [mqttTopicPrefix]。
     */
     fun mqttTopicPrefix(robotInfo: RobotInfo): String =
        if (envelopeVendor(robotInfo) == Vda5050Vendor.HUARAY) "uagv" else mqttTopicPrefix()

    /** order topic 后缀，完整 topic 为 [mqttTopicPrefix]/[protocolVersion]/[mqttTopicManufacturerSegment]/{SN}/[mqttTopicOrderSuffix] */
     fun mqttTopicOrderSuffix(): String =
        envTrim("VDA5050_TOPIC_ORDER_SUFFIX")?.takeIf { it.isNotEmpty() } ?: "order"

    /** instantActions topic 后缀，默认 {@code instantActions}（复数）。 */
     fun mqttTopicInstantActionsSuffix(): String =
        envTrim("VDA5050_TOPIC_INSTANT_ACTIONS_SUFFIX")?.takeIf { it.isNotEmpty() } ?: "instantActions"

    /**
     * {@link Vda5050Vendor#ZHIQIAN}：取 {@code VDA5050_ZHIQIAN_TOPIC_INSTANT_ACTION_SUFFIX}，默认 {@code instantAction}（单数）。
     * 其它 vendor 仍用 {@link #mqttTopicInstantActionsSuffix()}（默认 {@code instantActions} 复数）。
     */
     fun mqttTopicInstantActionsSuffix(robotInfo: RobotInfo): String =
        when (envelopeVendor(robotInfo)) {
            // ZHIQIAN reads its own variable and defaults to the singular form;
            // VDA5050_TOPIC_INSTANT_ACTIONS_SUFFIX is never read for it.
            Vda5050Vendor.ZHIQIAN ->
                envTrim("VDA5050_ZHIQIAN_TOPIC_INSTANT_ACTION_SUFFIX")
                    ?.takeIf { it.isNotEmpty() }
                    ?: "instantAction"
            else -> mqttTopicInstantActionsSuffix()
        }

    /** MQTT JSON 信封 {@code manufacturer}，取 {@link RobotInfo#vdaManufacturer}，为空时默认 {@code HikRobot}。 */
     fun envelopeManufacturer(robotInfo: RobotInfo): String {
        // A null or whitespace-only vdaManufacturer becomes HikRobot, and that string is what
        // envelopeVendor then classifies.
        val m = robotInfo.vdaManufacturer?.trim().orEmpty()
        return if (m.isNotBlank()) m else "HikRobot"
    }

    /** 协议版本字符串；写入 MQTT topic 路径与 VDA5050 信封中的 {@code version}（推荐如 {@code V2.0.0}） */
     fun protocolVersion(robotInfo: RobotInfo): String =
        if (envelopeVendor(robotInfo) == Vda5050Vendor.HUARAY) "v2.0.0" else robotInfo.vdaVersion.trim().ifBlank { "V2.0.0" }

    /**
     * VDA5050 MQTT topic 第三段（厂商维度）。HIK 可由 {@code VDA5050_MQTT_TOPIC_MANUFACTURER} 覆盖；HUARAY 固定为 {@code IRAYPLE}。
     * 其余情况与 {@link #envelopeManufacturer} 一致。
     */
    fun mqttTopicManufacturerSegment(robotInfo: RobotInfo): String {
        // The envelope value is computed up front even though the HUARAY branch ignores it.
        val envelope = envelopeManufacturer(robotInfo)
        return when (envelopeVendor(robotInfo)) {
            // Only HIK robots can have their segment overridden by
            // VDA5050_MQTT_TOPIC_MANUFACTURER; an empty override is ignored and the envelope
            // manufacturer is used.
            Vda5050Vendor.HIK ->
                envTrim("VDA5050_MQTT_TOPIC_MANUFACTURER")?.takeIf { it.isNotEmpty() } ?: envelope
            Vda5050Vendor.HUARAY -> "IRAYPLE"
            else -> envelope
        }
    }

    /**
     * 组装发往车端的完整 topic：{@code {prefix}/{protocolVersion}/{manufacturerSegment}/{serial}/{messageType}}。
     * {@code protocolVersion} 为 {@link #protocolVersion} 全文（如 {@code V2.0.0}），与 `order`/`instantActions` 等子 topic 拼接。
     */
    fun mqttTopic(robotInfo: RobotInfo, serialNumber: String, topicName: String): String =
        "${mqttTopicPrefix(robotInfo)}/${protocolVersion(robotInfo)}/${mqttTopicManufacturerSegment(robotInfo)}/$serialNumber/$topicName"

    /**
     * 拼出 RCS 订阅的上行 MQTT 主题（VDA5050 多为车端→服务端发布）。
     * robotSn 为空或未提供 messageType 时返回 null。
     */
     fun mqttUplinkTopic(robotInfo: RobotInfo, messageType: String): String? {
        // A robotSn of " A1 " gives serial "A1"; a null or blank robotSn, or a blank messageType,
        // returns null so no malformed topic is built.
        val serial = robotInfo.robotSn?.trim().orEmpty()
        if (serial.isEmpty() || messageType.isBlank()) return null
        return mqttTopic(robotInfo, serial, messageType)
    }

     fun mqttConnectionSubscribeTopics(): Set<String> = mqttUplinkSubscribeTopicsOfType("connection")

     fun mqttStateSubscribeTopics(): Set<String> = mqttUplinkSubscribeTopicsOfType("state")

    private fun mqttUplinkSubscribeTopicsOfType(messageType: String): Set<String> {
        // LinkedHashSet keeps the robots' iteration order and keeps only one copy when two robots
        // produce the same topic, such as a shared serial number.
        val out = LinkedHashSet<String>()
        for (rid in vdaEnabledRobotIds()) {
            // A robot that is enabled but that RobotInfoService.get cannot find is skipped, and so
            // is a robot with no usable serial (mqttUplinkTopic returns null).
            val info = RobotInfoService.get(rid) ?: continue
            mqttUplinkTopic(info, messageType)?.let { out.add(it) }
        }
        return out
    }

    /** 由 {@link #envelopeManufacturer} 归一化得到的内置适配器类型。 */
     fun envelopeVendor(robotInfo: RobotInfo): Vda5050Vendor =
        Vda5050Vendor.fromEnvelopeManufacturer(envelopeManufacturer(robotInfo))

     /**
      * Returns null for an unknown robotId, so every is*VendorRobot check is false for such ids
      * and skipsPauseResumeMqtt returns false.
      */
     fun vendorForRobot(robotId: Long): Vda5050Vendor? {
        val info = RobotInfoService.get(robotId) ?: return null
        return envelopeVendor(info)
    }

     fun isHikVendorRobot(robotId: Long): Boolean = vendorForRobot(robotId) == Vda5050Vendor.HIK

     fun isSeerVendorRobot(robotId: Long): Boolean = vendorForRobot(robotId) == Vda5050Vendor.SEER

     fun isZhiqianVendorRobot(robotId: Long): Boolean = vendorForRobot(robotId) == Vda5050Vendor.ZHIQIAN

     fun isHuarayVendorRobot(robotId: Long): Boolean = vendorForRobot(robotId) == Vda5050Vendor.HUARAY

    /** HIK / SEER / ZHIQIAN / HUARAY：不通过 MQTT 下发暂停/恢复。 */
     fun skipsPauseResumeMqtt(robotId: Long): Boolean =
        isHikVendorRobot(robotId) || isSeerVendorRobot(robotId) || isZhiqianVendorRobot(robotId) || isHuarayVendorRobot(
            robotId
        )

    /**
     * 将 RCS 任务号映射为 VDA orderId，并保证同一任务多次下发复用同一 id（重试）。
     * 格式 {@code order-{taskNo}}。
     */
     fun orderIdForTaskNo(taskNo: Long, robotInfo: RobotInfo): String = "order-$taskNo"

    /**
     * 将 RCS 任务号 映射为 VDA actionId，并保证同一任务多次下发复用同一 id。
     */
     fun actionIdForTaskNo(taskNo: Long): String = "action-$taskNo"

    /**
     * 取/放 Pick/Drop 的期望末端高度（米），默认 0.3；配置值非数字时抛出异常。
     */
    fun takeReleasePickDropEndHeightM(): Double {
        // An unset or empty value returns 0.3. A set value that does not parse throws. There is no
        // sign check, so 0 or a negative height is returned unchanged.
        val s = envTrim("VDA5050_TAKE_RELEASE_END_HEIGHT_M")?.takeIf { it.isNotEmpty() } ?: return 0.3
        return s.toDoubleOrNull() ?: throw IllegalStateException("环境变量 VDA5050_TAKE_RELEASE_END_HEIGHT_M 不是有效浮点数")
    }

    /**
     * SEER 顶升默认目标高度（米），取自 VDA5050_SEER_LIFT_DEFAULT_END_HEIGHT_M，默认 0.06。
     */
    fun seerLiftDefaultEndHeightM(): Double {
        // Follows the same rules as the pick/drop height, with a default of 0.06 and no positivity
        // check.
        val s = envTrim("VDA5050_SEER_LIFT_DEFAULT_END_HEIGHT_M")?.takeIf { it.isNotEmpty() } ?: return 0.06
        return s.toDoubleOrNull() ?: throw IllegalStateException("环境变量 VDA5050_SEER_LIFT_DEFAULT_END_HEIGHT_M 不是有效浮点数")
    }

    /**
     * SEER 转向角速度绝对值（rad/s），取自 VDA5050_SEER_TURN_VW_RAD_PER_SEC，须为正数，默认 0.3。
     */
    fun seerTurnVwAbsRadPerSec(): Double {
        // Unlike the two height getters, this one also rejects zero and negative values after
        // parsing.
        val s = envTrim("VDA5050_SEER_TURN_VW_RAD_PER_SEC")?.takeIf { it.isNotEmpty() } ?: return 0.30
        val n = s.toDoubleOrNull() ?: throw IllegalStateException("环境变量 VDA5050_SEER_TURN_VW_RAD_PER_SEC 不是有效浮点数")
        require(n > 0.0) { "环境变量 VDA5050_SEER_TURN_VW_RAD_PER_SEC 须为正数" }
        return n
    }

    /**
     * 已启用 VDA5050 的机器人 ID 集合（{@link com.galsatec.agvserver.server.domain.RobotInfo#robotId}）。
     */
     fun vdaEnabledRobotIds(): Set<Long> =
        RobotInfoService.all().filter { it.vdaEnabled }.map { it.robotId }.toSet()

     fun isVda5050Vehicle(robotId: Long): Boolean {
        // A non-positive id returns false without a lookup; a positive id with no RobotInfo also
        // returns false.
        if (robotId <= 0L) return false
        return RobotInfoService.get(robotId)?.vdaEnabled ?: false
    }

    /**
     * 按 CP 点名查找暂存点：环境变量 VDA5050_UNCHARGE_STAGING_MAP 配置逗号分隔的 CP 点与暂存点映射，例如
     * `CP01=ST01,CP02=ST02`（键忽略大小写）。
     * @param cpPointName CP 点名。
     * @return 暂存点名，未配置则 null。
     */
    fun unchargeStagingPointNameForCp(cpPointName: String): String? {
        // A blank CP name returns null before the map is read.
        val cp = cpPointName.trim()
        if (cp.isBlank()) return null
        val raw = envTrim("VDA5050_UNCHARGE_STAGING_MAP") ?: return null
        if (raw.isBlank()) return null
        // For "CP01=ST01, ,=X,cp02=" only the pair (CP01, ST01) is kept. The empty segment is
        // dropped, idx <= 0 drops "=X", and idx at the last index drops "cp02=".
        val pairs = raw.split(',').mapNotNull { segment ->
            val s = segment.trim()
            if (s.isEmpty()) return@mapNotNull null
            // The split is at the first '=', so "A=B=C" gives key "A" and value "B=C".
            val idx = s.indexOf('=')
            if (idx <= 0 || idx >= s.length - 1) return@mapNotNull null
            val k = s.substring(0, idx).trim()
            val v = s.substring(idx + 1).trim()
            if (k.isBlank() || v.isBlank()) return@mapNotNull null
            Pair(k, v)
        }
        // The key match ignores case, so "cp01" finds "CP01" and the value's case is kept. When a
        // key appears more than once, the first pair wins.
        return pairs.firstOrNull { it.first.equals(cp, ignoreCase = true) }?.second
    }

    /**
     * 恢复上路时允许的最大距离（米），须为正数，否则默认 0.05（50mm）。
     */
    fun resumeOnPathMaxDistM(): Double =
        envTrim("VDA5050_RESUME_ON_PATH_MAX_DIST_M")?.toDoubleOrNull()?.takeIf { it > 0.0 }
            ?: 0.05

    /** AGV 侧平移抽象 action 名，默认 `translate`。 */
    fun translateInstantActionType(): String =
        envTrim("VDA5050_TRANSLATE_ACTION_TYPE")?.takeIf { it.isNotEmpty() } ?: "translate"

    /**
     * 平移 instantAction 的 parameters 写法，取自 VDA5050_TRANSLATE_PARAMS_MODE（转为小写），默认 {@code map_xy}。
     */
    fun translateInstantParamsMode(): String =
        envTrim("VDA5050_TRANSLATE_PARAMS_MODE")?.lowercase(Locale.US)?.trim().orEmpty().takeIf { it.isNotEmpty() } ?: "map_xy"

    /**
     * 发出 MQTT 指令后 state 新鲜度校验的宽限（毫秒），取自环境变量 VDA5050_STATE_FRESHNESS_GRACE_MS。
     * 范围 0..120000，默认 2000ms。
     */
    fun stateFreshnessGraceAfterCmdMs(): Long =
        envTrim("VDA5050_STATE_FRESHNESS_GRACE_MS")?.toLongOrNull()?.coerceIn(0L, 120_000L) ?: 2000L
    /** 恢复平移的超时时间（秒），须为正数，默认 120。 */
    fun resumeTranslateTimeoutSec(): Long =
        envTrim("VDA5050_RESUME_TRANSLATE_TIMEOUT_SEC")?.toLongOrNull()?.takeIf { it > 0L } ?: 120L

    /**
     * HIK 下发 order 前等待毫秒，范围 0..60000，默认 200。
     */
    fun hikOrderPublishDelayMs(): Long =
        envTrim("VDA5050_HIK_ORDER_PUBLISH_DELAY_MS")?.toLongOrNull()?.coerceIn(0L, 60_000L) ?: 200L

    /** 运动指令在途超时（秒），范围 1..600，默认 5。 */
    fun motionInFlightTimeoutSec(): Long =
        envTrim("VDA5050_MOTION_INFLIGHT_TIMEOUT_SEC")?.toLongOrNull()?.takeIf { it > 0L }?.coerceIn(1L, 600L) ?: 5L
}
