/*
 * Holds the settings of one network speaker request with defaults, and overwrites them in place
 * from a rule's speaker config.
 */
package com.galsatec.agvserver.server.networkspeaker

import com.galsatec.agvserver.server.staticrules.rules.Rule77NetworkSpeaker

data class SpeakerRequest(
    var text: String? = null,
    var vcn: String? = "xiaoyan",
    var speed: Int = 50,
    var volume: Int = 50,
    var rdn: String = "0",
    var rcn: String = "1",
    var reg: String = "1",
    var sync: Boolean = true,
    var queue: Boolean = true,
    var prompt: Boolean = false,
    var loop: LoopConfig? = null,
) {
    /** Copies the speaker settings from the rule config; a loop is only set for more than one repetition. */
    fun fill(hint: String?, config: Rule77NetworkSpeaker.SpeakerConfig): SpeakerRequest {
        text = hint
        vcn = config.vcn
        speed = config.speed
        volume = config.volume
        rdn = config.rdn
        rcn = config.rcn
        reg = config.reg
        sync = config.sync
        queue = config.queue
        prompt = config.prompt
        // With one or fewer repetitions, loop keeps its earlier value rather than being reset.
        if (config.loop_times > 1) {
            // Both values are clamped, so loop_times 150 with loop_gap 1 gives LoopConfig(100, 2).
            loop = LoopConfig(
                config.loop_times.coerceIn(1, 100),
                config.loop_gap.coerceIn(2, 600)
            )
        }
        // Returns the same mutated instance, so calls can be chained.
        return this
    }
}
