/*
 * Describes each supported I/O protocol as a fixed set of boolean capability flags, each false by
 * default, so an entry names only the steps it uses. Callers turn a protocol name into an entry
 * with of() and then read the flags to pick the request, readiness wait, confirm, container or
 * task-status steps that apply. No entry sets both requestStore and requestStoreBatch.
 */
package com.galsatec.agvserver.server.constant

enum class IOServerProto(
    val requestStore: Boolean = false,
    val requestStoreBatch: Boolean = false,
    val requestDeliver: Boolean = false,
    val requestDeliverBatch: Boolean = false,
    val waitInboundReady: Boolean = false,
    val waitOutboundReady: Boolean = false,
    val confirmStore: Boolean = false,
    val confirmDeliver: Boolean = false,
    val bindContainer: Boolean = false,
    val removeContainer: Boolean = false,
    val updateTaskStatus: Boolean = false,
    val gatewayFlag: Boolean = false,
    val ioReadyByCell: Boolean = false,
) {
    /**
     * ibox and iboxv2 differ only in requestStore versus requestStoreBatch, and both request
     * delivery in batch.
     */
    ibox(requestStore = true, waitInboundReady = true, confirmStore = true, requestDeliverBatch = true, waitOutboundReady = true, confirmDeliver = true),
    iboxv2(requestStoreBatch = true, waitInboundReady = true, confirmStore = true, requestDeliverBatch = true, waitOutboundReady = true, confirmDeliver = true),
    /**
     * rgs sets only the container bind/remove and task-status flags and leaves gatewayFlag false,
     * while chuzhou_wms and jlj_wms set the same flags plus gatewayFlag.
     */
    rgs(bindContainer = true, removeContainer = true, updateTaskStatus = true),
    chuzhou_flowline(requestStore = true, requestDeliver = true, confirmStore = true, confirmDeliver = true, gatewayFlag = true),
    chuzhou_wms(bindContainer = true, removeContainer = true, updateTaskStatus = true, gatewayFlag = true),
    jlj_line(requestStore = true, requestDeliver = true, waitInboundReady = true, waitOutboundReady = true, confirmStore = true, confirmDeliver = true, gatewayFlag = true),
    jlj_wms(bindContainer = true, removeContainer = true, updateTaskStatus = true, gatewayFlag = true),
    regina_line(requestStore = true, requestDeliver = true, waitInboundReady = true, waitOutboundReady = true, confirmStore = true, confirmDeliver = true, gatewayFlag = true),
    /**
     * The flags match regina_line, and the explicit ioReadyByCell = false is the same as the
     * default.
     */
    regina_line_v2(requestStore = true, requestDeliver = true, waitInboundReady = true, waitOutboundReady = true, confirmStore = true, confirmDeliver = true, gatewayFlag = true, ioReadyByCell = false),
    shensi_lightshelf(requestStore = true, requestDeliver = true, waitInboundReady = true, waitOutboundReady = true, gatewayFlag = true),
    light_curtain_v1(requestStore = true, requestDeliver = true, waitInboundReady = true, waitOutboundReady = true, gatewayFlag = true),
    /**
     * lianchuang_line is the only entry with ioReadyByCell true, and it sets no request or confirm
     * flag.
     */
    lianchuang_line(waitInboundReady = true, waitOutboundReady = true, gatewayFlag = true, ioReadyByCell = true),
    /**
     * The two wait flags are stated as false, so lightguard requests store and deliver with no
     * readiness wait and no confirm.
     */
    lightguard(requestStore = true, requestDeliver = true, waitInboundReady = false, waitOutboundReady = false, gatewayFlag = true),
    s7_line_v1(requestStore = true, requestDeliver = true, waitInboundReady = true, waitOutboundReady = true, confirmStore = true, confirmDeliver = true, gatewayFlag = true),
    mc_line_v1(requestStore = true, requestDeliver = true, waitInboundReady = true, waitOutboundReady = true, confirmStore = true, confirmDeliver = true, gatewayFlag = true);

    companion object {
        /**
         * Matches the whole enum name and ignores case, so "IBOX" gives ibox and "regina_line"
         * never gives regina_line_v2. A null or unmatched name returns null rather than a default,
         * so callers must handle the absent case.
         */
        fun of(proto: String?): IOServerProto? = entries.firstOrNull { it.name.equals(proto, ignoreCase = true) }
    }
}
