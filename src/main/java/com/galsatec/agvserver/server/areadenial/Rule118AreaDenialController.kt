/*
 * Exposes the apply, release, force-release and status endpoints for area denial and hands each
 * request body to Rule118AreaDenialService. Each service call is wrapped in runCatching. An
 * exception there becomes an AreaDenialResponse with code 500 and the exception's message, or
 * "internal error" when that message is null, rather than an HTTP error status. Null zone ids are
 * turned into empty strings before the call, while the other nullable fields are passed on
 * unchanged.
 */
package com.galsatec.agvserver.server.areadenial

import com.galsatec.agvserver.server.restful.RestfulControllerBase
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/v1/api/rest/rcs/area-denial")
class Rule118AreaDenialController : RestfulControllerBase() {

    /**
     * 申请/续期某区域预占。
     */
    @PostMapping("/apply")
    fun apply(@RequestBody body: ApplyBody): AreaDenialResponse =
        runCatching {
            Rule118AreaDenialService.apply(
                sceneid = body.sceneid,
                zoneid = body.zoneid.orEmpty(),
                applicant = body.applicant,
                ttlSeconds = body.ttlSeconds,
                prevZoneid = body.prevZoneid.orEmpty()
            )
        }.getOrElse {
            AreaDenialResponse().apply {
                code = 500
                message = it.message ?: "internal error"
            }
        }

    /**
     * 释放指定预占区域，或一次性释放全部预占区域。
     */
    @PostMapping("/release")
    fun release(@RequestBody body: ReleaseBody): AreaDenialResponse =
        runCatching {
            Rule118AreaDenialService.release(
                sceneid = body.sceneid,
                zoneid = body.zoneid.orEmpty(),
                applicant = body.applicant,
                all = body.all
            )
        }.getOrElse {
            AreaDenialResponse().apply {
                code = 500
                message = it.message ?: "internal error"
            }
        }

    /**
     * 强制解除预占区域。
     * 可选择解除全部预占。
     */
    @PostMapping("/force-release")
    fun forceRelease(@RequestBody body: ForceReleaseBody): AreaDenialResponse {
        // 取转发链中的第一个地址作为客户端 IP
        val clientIp = getRealIP().split(",")[0].trim()
        // clientIp goes in positionally after the named arguments; a forwarded list such as "a, b"
        // yields "a".
        return runCatching {
            Rule118AreaDenialService.forceRelease(
                sceneid = body.sceneid,
                zoneid = body.zoneid.orEmpty(),
                all = body.all,
                operator = body.operator,
                clientIp
            )
        }.getOrElse {
            AreaDenialResponse().apply {
                code = 500
                message = it.message ?: "internal error"
            }
        }
    }

    /**
     * 查询当前 sceneid 下的预占状态。
     */
    @GetMapping("/status")
    fun status(@RequestParam("sceneid") sceneid: Long): AreaDenialResponse =
        runCatching {
            // sceneid is a required query parameter, so Spring rejects a request without it before
            // this method runs.
            Rule118AreaDenialService.status(sceneid)
        }.getOrElse {
            AreaDenialResponse().apply {
                code = 500
                message = it.message ?: "internal error"
            }
        }

    /**
     * The request bodies are bound from JSON. A missing sceneid stays 0 and a missing all stays
     * false, while absent strings and ttlSeconds stay null.
     */
    class ApplyBody {
        var sceneid: Long = 0
        var zoneid: String? = null
        var applicant: String? = null
        var ttlSeconds: Long? = null
        var prevZoneid: String? = null
    }

    class ReleaseBody {
        var sceneid: Long = 0
        var zoneid: String? = null
        var applicant: String? = null
        var all: Boolean = false
    }

    class ForceReleaseBody {
        var sceneid: Long = 0
        var zoneid: String? = null
        var all: Boolean = false
        var operator: String? = null
    }
}
