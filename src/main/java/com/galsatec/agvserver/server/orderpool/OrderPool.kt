/*
 * Mutable holder for one pool's settings: ids, name, worker and order limits, and timestamps kept
 * as strings.
 */
package com.galsatec.agvserver.server.orderpool

/**
 * 订单池
 * 系统存在一个默认的池体，对于未分配归属订单池的机器，默认都归属于这个池体。
 */
class OrderPool {
    var poolid:Long = 0;
    var poolname:String? = null;
    var sceneid:Long = 0;
    var minworkers:Int = 0
    var maxworkers:Int = 0
    var maxorders:Int = 0;
    var createtime:String? = null;
    var updatetime:String? = null;
}
