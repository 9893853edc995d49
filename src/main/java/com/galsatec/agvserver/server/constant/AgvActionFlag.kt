/*
 * Lists the synchronization flags for AGV actions as plain entries with no fields, so each is told
 * apart only by its name and declaration order.
 */
package com.galsatec.agvserver.server.constant

/**
 *	agv同步flag
 */
enum class AgvActionFlag {
    ChooseForTaking,
    LiftForTaking,
    RequestTaking, //申请货架
    TakeBox,
    StoreBox, //归还货架
    NotifyTakingDone,
    ChooseForPutting,
    PickBox,
    LiftForPutting,
    RequestPutting,
    PutBox,
    NotifyPuttingDone,
    EndTask,
    //下拨任务完成，agv应该位于指定的拨钩位置
    LesTaskDone,
    LiftForScan,
    ScanBox,
    //空板原地落锁
    LifterTake,
    //移动至拨好的位置
    LifterPut,
    //解锁移动后，重新对角度
    AdjustAngle
}
