package com.galsatec.agvserver.server.pipeline.wcs

/**
 * 四个 WCS 取放箱接口。
 *
 * 承载接口路径段 [segment]。
 */
enum class WcsOp(val segment: String) {
    /** 取箱申请 */
    REQUEST_TAKING("request-taking-box"),

    /** 取箱确认 */
    CONFIRM_TAKING("confirm-taking-box"),

    /** 放箱申请 */
    REQUEST_PUTTING("request-putting-box"),

    /** 放箱确认 */
    CONFIRM_PUTTING("confirm-putting-box"),
}
