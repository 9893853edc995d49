/*
 * Holds one box transfer: where it comes from, where it goes and the task and status flags that go
 * with it. Each end of the transfer has a cell, shelf, point, height, alias, shelf pose and depth.
 * setSrcCell and setDstCell fill one end from a CellInfo. isSrcInAgv and isDstInAgv classify each
 * end by its alias. copy and toString carry every property declared here. Many properties keep
 * their value in a one-element array that is also their lock, so each read or write is atomic only
 * for that single property. Plain var properties have no lock at all.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.constant.AgvInnerCells
import com.galsatec.agvserver.server.constant.DualDepthFlag
import com.galsatec.agvserver.server.domain.CellInfo

class IOSwapBox {

    var itemid: Long = 0L                   //账单明细ID

    /**
     * The array reference is a val and never changes, so every getter and setter locks the same
     * monitor; the same pattern repeats for each array-backed property below.
     */
    private val _taskId = longArrayOf(0L)   //调度任务ID
    var taskid: Long
        get() = synchronized(_taskId) { _taskId[0] }
        set(value) {
            synchronized(_taskId) { _taskId[0] = value }
        }

    private val _srcCellId = longArrayOf(0L)    //起始仓位ID
    var srccellid: Long
        get() = synchronized(_srcCellId) { _srcCellId[0] }
        set(value) {
            synchronized(_srcCellId) { _srcCellId[0] = value }
        }

    private val _srcShelfId = longArrayOf(0L)    //起始货架ID
    var srcshelfid: Long
        get() = synchronized(_srcShelfId) { _srcShelfId[0] }
        set(value) {
            synchronized(_srcShelfId) { _srcShelfId[0] = value }
        }

    /**
     * Plain field with no lock, unlike its neighbours, and setSrcCell does not set it, so it must
     * be assigned on its own.
     */
    var srczoneid: Long = 0L                   //起始货区ID

    private val _srcHeight = doubleArrayOf(0.0)    //起始存储高度
    var srcheight: Double
        get() = synchronized(_srcHeight) { _srcHeight[0] }
        set(value) {
            synchronized(_srcHeight) { _srcHeight[0] = value }
        }

    /**
     * Nullable; isSrcInAgv passes this value unchanged to AgvInnerCells.matches.
     */
    private val _srcAlias: Array<String?> = arrayOfNulls<String>(1)    //起始存储别名
    var srcalias: String?
        get() = synchronized(_srcAlias) { _srcAlias[0] }
        set(value) {
            synchronized(_srcAlias) { _srcAlias[0] = value }
        }

    private val _dstCellId = longArrayOf(0L)    //目的仓位ID
    var dstcellid: Long
        get() = synchronized(_dstCellId) { _dstCellId[0] }
        set(value) {
            synchronized(_dstCellId) { _dstCellId[0] = value }
        }

    private val _dstShelfId = longArrayOf(0L)    //目的货架ID
    var dstshelfid: Long
        get() = synchronized(_dstShelfId) { _dstShelfId[0] }
        set(value) {
            synchronized(_dstShelfId) { _dstShelfId[0] = value }
        }

    /**
     * Like srczoneid, it has no lock and setDstCell leaves it untouched.
     */
    var dstzoneid: Long = 0L                  //目的货区ID

    private val _dstHeight: DoubleArray = doubleArrayOf(0.0)    //目的存储高度
    var dstheight: Double
        get() = synchronized(_dstHeight) { _dstHeight[0] }
        set(value) {
            synchronized(_dstHeight) { _dstHeight[0] = value }
        }

    private val _dstAlias: Array<String?> = arrayOfNulls<String>(1)    //目的存储别名
    var dstalias: String?
        get() = synchronized(_dstAlias) { _dstAlias[0] }
        set(value) {
            synchronized(_dstAlias) { _dstAlias[0] = value }
        }

    private val _boxCode = arrayOfNulls<String?>(1)    //箱体标签
    var boxcode: String?
        get() = synchronized(_boxCode) { _boxCode[0] }
        set(value) {
            synchronized(_boxCode) { _boxCode[0] = value }
        }

    /**
     * From here to caller, the properties are unsynchronized plain fields; copy still carries each
     * of them.
     */
    var itemno: Int = 0                 //交互顺序号
    var scansrc: Int = 0                //起始位置是否扫描
    var scandst: Int = 0                //目标位置是否扫描
    var boxcheck: Boolean = false       //箱体是否已校验
    var rgstaskid: Long = 0L            //调度注册任务ID
    var emptyflag: Boolean = false      //空箱标记
    var bizflag: Int = 0                //业务标记
    var zoneid: Int = 0                 //序列货区ID
    var poolid: Int = 0                 //上游序列任务池ID

    var goals: String? = null           //转箱时安全检查的四至
    var caller: String? = null          //呼叫终端/工位名称

    private val _srcPointId = longArrayOf(0L)    //起始点位ID
    var srcpointid: Long
        get() = synchronized(_srcPointId) { _srcPointId[0] }
        set(value) {
            synchronized(_srcPointId) { _srcPointId[0] = value }
        }

    private val _srcShelfDir = intArrayOf(0)    //起始点位货架位姿
    var srcshelfdir: Int
        get() = synchronized(_srcShelfDir) { _srcShelfDir[0] }
        set(value) {
            synchronized(_srcShelfDir) { _srcShelfDir[0] = value }
        }

    /**
     * Neither setSrcCell nor setDstCell writes a shelf name, so it stays null unless set directly
     * or brought over by copy.
     */
    private val _srcShelfName: Array<String?> = arrayOfNulls<String>(1)    //起始点位货架名称
    var srcshelfname: String?
        get() = synchronized(_srcShelfName) { _srcShelfName[0] }
        set(value) {
            synchronized(_srcShelfName) { _srcShelfName[0] = value }
        }

    private val _srcShelfPosX: DoubleArray = doubleArrayOf(0.0)    //起始点位货架位置X-cm
    var srcshelfposx: Double
        get() = synchronized(_srcShelfPosX) { _srcShelfPosX[0] }
        set(value) {
            synchronized(_srcShelfPosX) { _srcShelfPosX[0] = value }
        }

    private val _srcShelfPosY: DoubleArray = doubleArrayOf(0.0)    //起始点位货架位置Y-cm
    var srcshelfposy: Double
        get() = synchronized(_srcShelfPosY) { _srcShelfPosY[0] }
        set(value) {
            synchronized(_srcShelfPosY) { _srcShelfPosY[0] = value }
        }

    private val _dstPointId = longArrayOf(0L)    //目的点位ID
    var dstpointid: Long
        get() = synchronized(_dstPointId) { _dstPointId[0] }
        set(value) {
            synchronized(_dstPointId) { _dstPointId[0] = value }
        }

    private val _dstShelfDir = intArrayOf(0)    //目的点位货架位姿
    var dstshelfdir: Int
        get() = synchronized(_dstShelfDir) { _dstShelfDir[0] }
        set(value) {
            synchronized(_dstShelfDir) { _dstShelfDir[0] = value }
        }

    /**
     * Same as srcshelfname: only a direct assignment or copy fills it.
     */
    private val _dstShelfName: Array<String?> = arrayOfNulls<String>(1)    //目的点位货架名称
    var dstshelfname: String?
        get() = synchronized(_dstShelfName) { _dstShelfName[0] }
        set(value) {
            synchronized(_dstShelfName) { _dstShelfName[0] = value }
        }

    private val _dstShelfPosX: DoubleArray = doubleArrayOf(0.0)    //目的点位货架位置X-cm
    var dstshelfposx: Double
        get() = synchronized(_dstShelfPosX) { _dstShelfPosX[0] }
        set(value) {
            synchronized(_dstShelfPosX) { _dstShelfPosX[0] = value }
        }

    private val _dstShelfPosY: DoubleArray = doubleArrayOf(0.0)    //目的点位货架位置Y-cm
    var dstshelfposy: Double
        get() = synchronized(_dstShelfPosY) { _dstShelfPosY[0] }
        set(value) {
            synchronized(_dstShelfPosY) { _dstShelfPosY[0] = value }
        }

    private val _statusFlag = intArrayOf(0)    //状态标记
    var statusflag: Int
        get() = synchronized(_statusFlag) { _statusFlag[0] }
        set(value) {
            synchronized(_statusFlag) { _statusFlag[0] = value }
        }

    /**
     * Not derived from CellInfo; only a direct assignment or copy sets it.
     */
    private val _boxSpec: Array<String?> = arrayOfNulls<String>(1)    //箱体规格
    var boxspec: String?
        get() = synchronized(_boxSpec) { _boxSpec[0] }
        set(value) {
            synchronized(_boxSpec) { _boxSpec[0] = value }
        }

    /**
     * Starts as the Outer depth code, and setSrcCell does not change it, so an inner-depth source
     * must be set explicitly.
     */
    var srcdepth: Int = DualDepthFlag.Outer.code     //起始深度
    var dstdepth: Int = DualDepthFlag.Outer.code     //目的深度

    /**
     * Defaults to true, while the other boolean flag properties default to false.
     */
    var notifyflag: Boolean = true      //通知完成标记

    /**
     * Joins the box code and item id, for example boxcode "B7" and itemid 42 give "B7(42)"; a null
     * boxcode prints as "null(42)".
     */
    fun boxid(): String = "$boxcode($itemid)"

    /**
     * Maps CellInfo onto the destination end: locationid becomes the shelf id and direction
     * becomes the shelf pose. Zone, shelf name and depth are left unchanged. Each assignment takes
     * its own lock, so a concurrent reader can see some fields from the new cell and some from the
     * old.
     */
    fun setDstCell(cell: CellInfo) {
        dstcellid = cell.cellid
        dstshelfid = cell.locationid
        dstalias = cell.aliasname
        dstheight = cell.height

        dstpointid = cell.pointid
        dstshelfposx = cell.posx
        dstshelfposy = cell.posy
        dstshelfdir = cell.direction
    }

    /**
     * Mirror of setDstCell for the source end, with the same field mapping and the same per-field
     * locking.
     */
    fun setSrcCell(cell: CellInfo) {
        srccellid = cell.cellid
        srcshelfid = cell.locationid
        srcalias = cell.aliasname
        srcheight = cell.height

        srcpointid = cell.pointid
        srcshelfposx = cell.posx
        srcshelfposy = cell.posy
        srcshelfdir = cell.direction
    }

    /**
     * The result depends only on srcalias, so it reflects whichever cell was last given to
     * setSrcCell or assigned directly.
     */
    fun isSrcInAgv(): Boolean {
        return AgvInnerCells.matches(srcalias)
    }

    /**
     * Same test as isSrcInAgv, applied to dstalias.
     */
    fun isDstInAgv(): Boolean {
        return AgvInnerCells.matches(dstalias)
    }

    /**
     * Builds a new box with its own lock arrays, so later writes to either box do not affect the
     * other; string values are shared references. It assigns every declared property through its
     * accessor, reading each one under its own lock. The snapshot is therefore not atomic across
     * fields, and any new property must be added here to survive a copy.
     */
    fun copy(): IOSwapBox {
        val box = IOSwapBox()
        box.srccellid = this.srccellid
        box.srcshelfid = this.srcshelfid
        box.srcheight = this.srcheight
        box.srcalias = this.srcalias
        box.dstcellid = this.dstcellid
        box.dstshelfid = this.dstshelfid
        box.dstheight = this.dstheight
        box.dstalias = this.dstalias
        box.itemno = this.itemno
        box.scansrc = this.scansrc
        box.scandst = this.scandst
        box.taskid = this.taskid
        box.itemid = this.itemid
        box.srczoneid = this.srczoneid
        box.dstzoneid = this.dstzoneid
        box.srcpointid = this.srcpointid
        box.srcshelfdir = this.srcshelfdir
        box.srcshelfname = this.srcshelfname
        box.srcshelfposx = this.srcshelfposx
        box.srcshelfposy = this.srcshelfposy
        box.dstpointid = this.dstpointid
        box.dstshelfdir = this.dstshelfdir
        box.dstshelfname = this.dstshelfname
        box.dstshelfposx = this.dstshelfposx
        box.dstshelfposy = this.dstshelfposy
        box.boxcode = this.boxcode
        box.statusflag = this.statusflag
        box.zoneid = this.zoneid
        box.goals = this.goals
        box.caller = this.caller
        box.bizflag = this.bizflag
        box.boxcheck = this.boxcheck
        box.poolid = this.poolid
        box.srcdepth = this.srcdepth
        box.dstdepth = this.dstdepth
        box.notifyflag = this.notifyflag
        box.rgstaskid = this.rgstaskid
        box.emptyflag = this.emptyflag
        box.boxspec = this.boxspec
        return box
    }

    /**
     * Reads the locked properties through their getters, each under its own lock; a new property
     * must be added here as well to appear in logs.
     */
    override fun toString(): String {
        return "IOSwapBox(itemid=$itemid, taskid=$taskid, srccellid=$srccellid, srcshelfid=$srcshelfid, srczoneid=$srczoneid, srcheight=$srcheight, srcalias=$srcalias, dstcellid=$dstcellid, dstshelfid=$dstshelfid, dstzoneid=$dstzoneid, dstheight=$dstheight, dstalias=$dstalias, boxcode=$boxcode, itemno=$itemno, scansrc=$scansrc, scandst=$scandst, boxcheck=$boxcheck, rgstaskid=$rgstaskid, emptyflag=$emptyflag, bizflag=$bizflag, zoneid=$zoneid, poolid=$poolid, goals=$goals, caller=$caller, srcpointid=$srcpointid, srcshelfdir=$srcshelfdir, srcshelfname=$srcshelfname, srcshelfposx=$srcshelfposx, srcshelfposy=$srcshelfposy, dstpointid=$dstpointid, dstshelfdir=$dstshelfdir, dstshelfname=$dstshelfname, dstshelfposx=$dstshelfposx, dstshelfposy=$dstshelfposy, statusflag=$statusflag, boxspec=$boxspec, srcdepth=$srcdepth, dstdepth=$dstdepth, notifyflag=$notifyflag)"
    }
}
