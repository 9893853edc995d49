/*
 * Configures how a chassis that stops moving or keeps rotating too long is handled, and how long
 * obstacle data stays valid. Instances are loaded through the cached list under the key "rule69".
 * The stored setting is the raw integer reset_mode, and resetMode maps it to the enum by code.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules

/**
 * 底盘移动超时后的处理规则.
 */
class Rule69ResetChasWhenMovingTimeout: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null;

    /** 多少秒时间不动? */
    var moving_timeout_seconds: Int = 120;

    /** 多少秒时间持续旋转? */
    var rotate_timeout_seconds: Int = 30;

    /** 处理方式, 取值见 ResetMode: 1=RESET, 2=CANCEL_AND_GO_AROUND, 3=RAISE_ALARM; 未知值按 RESET 处理 */
    var reset_mode: Int = ResetMode.RESET.code;
    /**
     * This searches entries by code, not by position; for example, reset_mode 3 yields
     * RAISE_ALARM.
     */
    val resetMode: ResetMode get() {
        return ResetMode.entries.firstOrNull { it.code == reset_mode }
            ?: ResetMode.RESET;
    }

    /**
     * reset_mode stores these codes, so changing a code changes the meaning of stored settings.
     */
    enum class ResetMode(val code: Int){
        /** 重置底盘 */
        RESET(1),

        /** 取消当前移动指令并绕行 */
        CANCEL_AND_GO_AROUND(2),

        /** 上报报警 */
        RAISE_ALARM(3),
        ;
    }

    /** 障碍物信息过期时间(秒) */
    var obstacle_expire_seconds: Long = 30L;

    companion object{
        val cachedlist: CachedRuleList<Rule69ResetChasWhenMovingTimeout> = CachedRuleList("rule69", Rule69ResetChasWhenMovingTimeout::class.java);
    }
}
