package com.galsatec.agvserver.server.logging.influx

/**
 * 采用influxdb记录日志文件的表格
 */
enum class InfluxTable {
    /**
     * Ordinals are the keys in InfluxLogger's sets, so reordering entries changes which tables
     * those sets match.
     */
    root,
    robot,
    collision,
    swap,
    trace,
    control, // 记录控制值(缺省采样)
    taskresult,
    websocket,
    httpapi,
    taskinfo,
    scheduler,

    // 外部系统
    rgs,
    ibox,
    les,
    pubsub,
    vda,

    /**
     * sqlite 数据库访问日志
     */
    sqlite,

    /**
     * Logs of the avoiding request queues (AvoidingRequestQueue, RedirectLogQueue); appended last so
     * the ordinals above stay as they are.
     */
    avoiding,
}
