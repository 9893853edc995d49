/*
 * Runs in-memory self-checks of the controlled-zone rules, in two groups. main calls each test
 * method in a fixed order. Each test builds its inputs and passes every check to ok(), which adds
 * to the shared passed/failed counters and prints a PASS or FAIL line. The counters are never
 * reset, so they hold totals for one run of main. After the summary, any failure makes main throw
 * AssertionError, so a failing run ends with an error instead of printing ALL PASS.
 */
package com.galsatec.agvserver.server.controlled_zone

import com.galsatec.agvserver.server.staticrules.rules.Rect2D
import com.galsatec.agvserver.server.staticrules.rules.Rule115ControlledZone
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * 控制区规则（Rule115ControlledZone）自测驱动，分 P0 / P1 两组。
 *
 * 用 main() + 简单 ok() 断言 + println PASS/FAIL，有失败时抛 AssertionError。
 *
 * 覆盖的纯函数（全部为内存计算）：
 *  1) 地理围栏取并集命中判断（含空围栏）
 *  2) 状态码映射：ZoneStatus.of 大小写不敏感；null/空白/未知→unknown
 *  3) 应答体 result.status 解析：标准/缺省/大小写
 *  4) isEnterRequestDone 判结
 *  5) isLeaveRequestDone 判离
 *  6) zoneId 规范化：去首尾空白、未超原样、超长截断、截断后比对
 *  7) 取消冷却窗口：未过期/已过期
 *  8) 模型默认值与配置反序列化
 */
object TestControlledZoneService {

    /**
     * Both counters are shared by every test method through ok(); main reads them only once, after
     * all groups have run.
     */
    private var passed = 0
    private var failed = 0

    /**
     * A true condition adds to passed and a false one adds to failed; the name is only printed, so
     * two checks with the same name are still counted apart.
     */
    private fun ok(name: String, cond: Boolean) {
        if (cond) { passed++; println("  PASS  $name") }
        else { failed++; println("  FAIL  $name") }
    }

    /**
     * A point counts as inside the zone when at least one rectangle covers it, so overlapping
     * rectangles act as a union. An empty list gives false because any() on an empty list is
     * false.
     */
    private fun hitByArea(area: List<Rect2D>, x: Double, y: Double): Boolean {
        return area.any { it.covers(x, y) }
    }

    /**
     * Fills a Rect2D through its setters in the order x0, y0, x1, y1; for example, rect(0.0, 0.0,
     * 10.0, 2.0) is the strip 10 wide and 2 high used in the union test.
     */
    private fun rect(x0: Double, y0: Double, x1: Double, y1: Double) =
        Rect2D().also {
            it.x0 = x0
            it.y0 = y0
            it.x1 = x1
            it.y1 = y1
        }

    @JvmStatic
    fun main(args: Array<String>) {
        println("=== P0 ===")
        testP0GeofenceUnion()
        testP0StatusMapping()
        testP0ResponseBodyParse()
        testP0ZoneIdNormalize()
        testP0EnterRequestDone()
        testP0ModelDefaults()
        println("=== P1 ===")
        testP1LeaveRequestDone()
        testP1Cooldown()
        println("---")
        println("passed=$passed failed=$failed")
        // The throw comes after the totals are printed, so the counts are still visible when the
        // run fails.
        if (failed > 0) throw AssertionError("control zone tests failed: $failed")
        println("ALL PASS")
    }

    // ---- 地理围栏取并集命中判断 + 空围栏 ----
    private fun testP0GeofenceUnion() {
        // 两条矩形：横条 [0..10]x[0..2]，竖条 [0..2]x[0..8]
        val area = listOf(rect(0.0, 0.0, 10.0, 2.0), rect(0.0, 0.0, 2.0, 8.0))
        // (5,1) lies only in the horizontal strip, and (1,5) on the next line lies only in the
        // vertical one; each shows that a single covering rectangle is enough.
        ok("union: 横条内命中", hitByArea(area, 5.0, 1.0))
        ok("union: 竖条内命中", hitByArea(area, 1.0, 5.0))
        // (0,0) is the corner shared by both rectangles, so this check passes only if covers()
        // counts boundary points as inside.
        ok("union: 交界处命中", hitByArea(area, 0.0, 0.0))
        // 拐角空缺区 (6,6) 不在任何矩形内
        ok("union: 拐角空缺区不命中", !hitByArea(area, 6.0, 6.0))
        // (6,6) from the line above fails both rectangles: y=6 is past the strip's height of 2 and
        // x=6 is past the vertical bar's width of 2. (20,20) is outside both sets of bounds.
        ok("union: 完全在外不命中", !hitByArea(area, 20.0, 20.0))
        // 空围栏：无区域不命中
        ok("union: 空区域不命中", !hitByArea(emptyList(), 1.0, 1.0))
    }

    // ---- 状态码映射（大小写不敏感 + 未知→unknown） ----
    private fun testP0StatusMapping() {
        // Several spellings are expected to map to the same value: granted, GRANTED, opened and ok
        // give granted, and denied and closed give denied.
        ok("status: granted", ZoneStatus.of("granted") == ZoneStatus.granted)
        ok("status: GRANTED 大小写不敏感", ZoneStatus.of("GRANTED") == ZoneStatus.granted)
        ok("status: opened→granted", ZoneStatus.of("opened") == ZoneStatus.granted)
        ok("status: ok→granted", ZoneStatus.of("ok") == ZoneStatus.granted)
        ok("status: denied", ZoneStatus.of("denied") == ZoneStatus.denied)
        ok("status: closed→denied", ZoneStatus.of("closed") == ZoneStatus.denied)
        ok("status: pending", ZoneStatus.of("pending") == ZoneStatus.pending)
        // null, whitespace-only and unrecognized text all map to unknown, so callers get an enum
        // value instead of null.
        ok("status: null→unknown", ZoneStatus.of(null) == ZoneStatus.unknown)
        ok("status: 空串→unknown", ZoneStatus.of("  ") == ZoneStatus.unknown)
        ok("status: 乱码→unknown", ZoneStatus.of("???") == ZoneStatus.unknown)
    }

    // ---- 应答体 result.status 解析（标准/缺省/大小写） ----
    private fun testP0ResponseBodyParse() {
        // 标准 result.status
        val json = """{"success":true,"result":{"zoneId":"arm-07","status":"granted"}}"""
        // Deserializes a well-formed body with GsonLib. The zoneId and status inside result are
        // checked separately.
        val body = GsonLib.toObject(json, ZoneResponseBody::class.java)
        ok("body: success=true", body.success)
        ok("body: result 非空", body.result != null)
        ok("body: zoneId 解析", body.result?.zoneId == "arm-07")
        ok("body: status→granted", ZoneStatus.of(body.result?.status) == ZoneStatus.granted)

        // 小写字段 zoneid 兼容
        val legacy = """{"success":true,"result":{"zoneid":"7","status":"granted"}}"""
        // The older lowercase key zoneid is expected to fill the same zoneId property.
        ok("body: 小写 zoneid 兼容",
            (GsonLib.toObject(legacy, ZoneResponseBody::class.java).result?.zoneId) == "7")

        // 大写字段名容错：SUCCESS/Result/Status 仍应解析出 success 与 status
        val upper = """{"SUCCESS":true,"Result":{"Status":"opened"}}"""
        // Capitalized keys are expected to be accepted. The parsed "opened" status then maps
        // through ZoneStatus.of to granted.
        val bodyUpper = GsonLib.toObject(upper, ZoneResponseBody::class.java)
        ok("body: 大写字段名容错 success", bodyUpper.success)
        ok("body: 大写字段名容错 status→granted",
            ZoneStatus.of(bodyUpper.result?.status) == ZoneStatus.granted)

        // 缺省
        val empty = "{}"
        // An empty object is expected to leave success false and result null, so callers must
        // handle a missing result.
        val bodyEmpty = GsonLib.toObject(empty, ZoneResponseBody::class.java)
        ok("body: 缺省 success=false", !bodyEmpty.success)
        ok("body: 缺省 result=null", bodyEmpty.result == null)
    }

    // ---- zoneId 规范化 + 长度截断 + 比对 ----
    private fun testP0ZoneIdNormalize() {
        // Expected normalization: surrounding whitespace is trimmed, and both null and blank input
        // become an empty string.
        ok("zoneId: 去首尾空白",
            Rule115ControlledZone.normalizeZoneId("  arm-07  ") == "arm-07")
        ok("zoneId: null→空串",
            Rule115ControlledZone.normalizeZoneId(null) == "")
        ok("zoneId: 空白→空串",
            Rule115ControlledZone.normalizeZoneId("   ") == "")

        // 未超长原样
        val small = "z".repeat(50)
        ok("zoneId: 未超原样保留",
            Rule115ControlledZone.normalizeZoneId(small) == small)
        // 超 100 截断
        val huge = "z".repeat(120)
        // A 120-character id is expected to be cut to its first 100 characters, while the
        // 50-character id above stays unchanged.
        val norm = Rule115ControlledZone.normalizeZoneId(huge)
        ok("zoneId: 超长截断至 100",
            norm.length == 100 && norm == "z".repeat(100))

        // 应答与比对值都是截断后的 zoneId：放行
        val resp = ZoneResponseLog(robotId = 1, zoneId = norm,
            action = ZoneAction.enter, status = ZoneStatus.granted)
        // The stored zoneId and the compared zoneId must be normalized the same way. The raw
        // 120-character id differs from the stored 100-character one, so the check below expects
        // the request to be refused.
        ok("zoneId: 同口径→放行",
            Rule115ControlledZoneService.isEnterRequestDone(1, resp, norm))
        // 反例：用未截断的原始值比对，不一致→不放行
        ok("zoneId: 拿原始超长值比对→不放行",
            !Rule115ControlledZoneService.isEnterRequestDone(1, resp, huge))
    }

    // ---- isEnterRequestDone 判结（各状态 + 过期判结） ----
    private fun testP0EnterRequestDone() {
        // Every case below uses robot 1 and this zone, so each check changes only one condition.
        val zid = "arm-07"

        // null 应答 → false
        ok("enter: null→false",
            !Rule115ControlledZoneService.isEnterRequestDone(1, null, zid))

        // 放行且 zone/action 一致且未过期 → true
        val grantEnter = ZoneResponseLog(1, zid, ZoneAction.enter, ZoneStatus.granted)
        // The four-argument form leaves the response timestamp at its default, which this test
        // treats as fresh.
        ok("enter: granted 新鲜→true",
            Rule115ControlledZoneService.isEnterRequestDone(1, grantEnter, zid))

        // 拒绝 → false
        val deny = ZoneResponseLog(1, zid, ZoneAction.enter, ZoneStatus.denied)
        // Only granted counts as done: denied, and pending from a SYNC handshake with no final
        // answer yet, both return false.
        ok("enter: denied→false",
            !Rule115ControlledZoneService.isEnterRequestDone(1, deny, zid))

        // pending（SYNC）→ false（未收到成败，不放行）
        val pending = ZoneResponseLog(1, zid, ZoneAction.enter, ZoneStatus.pending)
        ok("enter: pending→false（SYNC 未放行）",
            !Rule115ControlledZoneService.isEnterRequestDone(1, pending, zid))

        // zone 不匹配 → false（控制区不同，不跨区放行）
        val other = ZoneResponseLog(1, "arm-08", ZoneAction.enter, ZoneStatus.granted)
        // A granted answer for a different zone must not release this one.
        ok("enter: zone 不匹配→false",
            !Rule115ControlledZoneService.isEnterRequestDone(1, other, zid))

        // action != enter → false（离开应答不放行进入）
        val leaveAct = ZoneResponseLog(1, zid, ZoneAction.leave, ZoneStatus.granted)
        // A granted leave answer must not count as permission to enter.
        ok("enter: action=leave→false",
            !Rule115ControlledZoneService.isEnterRequestDone(1, leaveAct, zid))

        // 过期 → false（60 秒前的应答不放行）
        val stale = ZoneResponseLog(1, zid, ZoneAction.enter, ZoneStatus.granted,
            Helpers.nanos() - TimeUnit.SECONDS.toNanos(60))
        // The timestamp is set 60 s in the past with Helpers.nanos() minus 60 s in nanoseconds.
        // Even though the answer is granted, it is expected to be rejected as stale.
        ok("enter: 过期→false",
            !Rule115ControlledZoneService.isEnterRequestDone(1, stale, zid))
    }

    // ---- 模型默认值与配置反序列化 ----
    private fun testP0ModelDefaults() {
        // ZoneItem 字段可写入，策略字段取默认值
        val item = Rule115ControlledZone.ZoneItem().also { it.zoneId = "arm-01" }
        // Setting only zoneId should leave the policy fields at their defaults, BLOCK for entering
        // and NOTIFY for leaving.
        ok("model: zoneId 默认写入字符串", item.zoneId == "arm-01")
        ok("model: enterPolicy 默认 BLOCK",
            item.enterPolicy == Rule115ControlledZone.CrossPolicy.BLOCK)
        ok("model: leavePolicy 默认 NOTIFY",
            item.leavePolicy == Rule115ControlledZone.CrossPolicy.NOTIFY)
        // 全缺省构造：zoneId 为空串
        val empty = Rule115ControlledZone.ZoneItem()
        ok("model: zoneId 未配置时默认空串", empty.zoneId == "")
        // PartnerInfo handshake 默认 SYNC
        ok("model: handshake 默认 SYNC",
            Rule115ControlledZone.PartnerInfo().handshake ==
                Rule115ControlledZone.HandshakeMode.SYNC)
        // 配置字段 zoneId 解析，以及旧写法 zoneid（数字）兼容
        val ok1 = GsonLib.toObject(
            """{"zoneId":"arm-07"}""", Rule115ControlledZone.ZoneItem::class.java)
        // The current key zoneId is parsed as a string. The numeric value 7 under the older key
        // zoneid is expected to become the string "7".
        ok("config: zoneId 解析", ok1.zoneId == "arm-07")
        val oldKey = GsonLib.toObject(
            """{"zoneid":7}""", Rule115ControlledZone.ZoneItem::class.java)
        ok("config: 旧写法 zoneid 兼容", oldKey.zoneId == "7")

        // 冷却取配置与兜底
        val cfg = Rule115ControlledZone()
        // cooldownSeconds 默认 0，走兜底值
        ok("model: cooldownSeconds 默认 0", cfg.cooldownSeconds == 0L)
        // cfg is changed on the next step, so this fallback check must run first: with
        // cooldownSeconds at 0, cancelDuration is expected to give 5 s.
        ok("model: 冷却兜底 5 秒",
            Rule115ControlledZoneService.cancelDuration(cfg) == Duration.ofSeconds(5))
        // 显式冷却取配置值
        cfg.cooldownSeconds = 12
        // Once cooldownSeconds is 12, the configured value is used as is.
        ok("model: 冷却取配置值",
            Rule115ControlledZoneService.cancelDuration(cfg) == Duration.ofSeconds(12))
    }

    // ---- P1：isLeaveRequestDone 判离 ----
    private fun testP1LeaveRequestDone() {
        // Leave mirrors enter: it needs action leave, a matching zone and a granted status.
        val zid = "arm-07"
        ok("leave: null→false",
            !Rule115ControlledZoneService.isLeaveRequestDone(1, null, zid))
        val leave = ZoneResponseLog(1, zid, ZoneAction.leave, ZoneStatus.granted)
        ok("leave: granted→true",
            Rule115ControlledZoneService.isLeaveRequestDone(1, leave, zid))
        val wrongAct = ZoneResponseLog(1, zid, ZoneAction.enter, ZoneStatus.granted)
        ok("leave: action=enter→false",
            !Rule115ControlledZoneService.isLeaveRequestDone(1, wrongAct, zid))
        val wrongZone = ZoneResponseLog(1, "arm-09", ZoneAction.leave, ZoneStatus.granted)
        ok("leave: zone 不匹配→false",
            !Rule115ControlledZoneService.isLeaveRequestDone(1, wrongZone, zid))
    }

    // ---- P1：取消冷却（ZoneCancelLog notexpired/expired） ----
    private fun testP1Cooldown() {
        // A 5 s cooldown is used against a fresh log and a log from 10 s ago.
        val cd = Duration.ofSeconds(5)
        // 刚取消（新鲜）：仍在冷却内
        val fresh = ZoneCancelLog(1, "arm-07", ZoneAction.enter)
        // The log takes timenanos from Helpers.nanos() by default, so it is still inside the 5 s
        // window.
        ok("cooldown: 刚取消→notexpired（再次取消）", fresh.notexpired(cd))
        ok("cooldown: 刚取消→未过期", !fresh.expired(cd))
        // 10 秒前取消：已超出 5 秒冷却，可重试
        val old10 = ZoneCancelLog(1, "arm-07", ZoneAction.enter,
            Helpers.nanos() - TimeUnit.SECONDS.toNanos(10))
        // 10 s ago plus 5 s is before now, so the cooldown has run out and a retry is allowed.
        ok("cooldown: 10秒前→已过期（可重试）", old10.expired(cd))
        ok("cooldown: 10秒前→notexpired=false", !old10.notexpired(cd))
        // 应答日志的默认过期判定
        val resp = ZoneResponseLog(1, "arm-07", ZoneAction.enter, ZoneStatus.granted)
        // This uses the response log's own default expiry window: a fresh log is not expired, and
        // one from 31 s ago is.
        ok("response: 新鲜→未过期", !resp.expired())
        val respOld = ZoneResponseLog(1, "arm-07", ZoneAction.enter, ZoneStatus.granted,
            Helpers.nanos() - TimeUnit.SECONDS.toNanos(31))
        ok("response: 31秒前→过期", respOld.expired())
    }
}
