/*
 * Maps rows of the task_queue table to and from TaskInfo objects and holds the per-task checks
 * that dispatch logic needs. getByTaskID reads a row and fromDataItem copies its columns into a
 * new object, while insert writes an object and stores the generated key back into its taskId.
 * updateStatus changes a status only when the stored status equals the expected old one. Instance
 * methods parse the comma-separated allow, deny and goal strings, judge expiry from updateTime,
 * and map modelCode to an inner-task flag.
 */
package com.galsatec.agvserver.server.domain

import com.galsatec.agvserver.server.constant.TaskModelCode
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.common.Helpers
import com.galsatec.common.time.DateExtention
import org.noear.wood.DataItem
import java.sql.Timestamp
import java.time.LocalDateTime

open class TaskInfo {

    companion object { const val BASE_PATH = "/v1/local/rest/rcs/domain/TaskInfo"

        // 空任务：核心字段恒为 0/null，赋值无效
        val empty:TaskInfo = object: TaskInfo() {
            // Getters return constants and setters drop the value, so the shared empty instance
            // cannot be changed by any caller.
            override var taskId: Long
                get() = 0
                set(value) {}
            override var sceneId: Long
                get() = 0
                set(value) {}
            override var robotId: Long
                get() = 0
                set(value) {}
            override var modelCode: String?
                get() = null
                set(value) {}
            override var statusId: Long
                get() = 0
                set(value) {}
        }
        /**按任务ID更新任务状态，仅在旧状态匹配时生效。*/
        fun updateStatus(taskId:Long,newStatus:Int,oldStatus:Int=0): Boolean {
            // The update matches on both task_id and status_id, so it acts as a compare-and-set:
            // if another writer has already moved the status, no row matches.
            val db=IWoodORM.instance().context()
            val row=db.table("task_queue")
                .where("task_id=$taskId and status_id=$oldStatus")
                .update { x->x.set("status_id",newStatus) }
            // Reports success only when at least one row changed, so a wrong taskId and a stale
            // oldStatus both give false.
            return row>0
        }

        /** 按任务ID从数据库查询 TaskInfo；未命中返回 null。 */
        fun getByTaskID(taskId:Long): TaskInfo? {
            val db=IWoodORM.instance().context()
            val rows=db.table("task_queue").whereEq("task_id",taskId).selectDataList("*")
            // Only the first matching row is used; no row gives null rather than the empty
            // instance.
            val item=rows.firstOrNull() ?: return null
            return fromDataItem(item)
        }

        private fun fromDataItem(it:DataItem): TaskInfo {
            return TaskInfo().apply {
                // Nullable numeric columns fall back to 0 and string columns keep null, matching
                // the defaults of a new TaskInfo.
                this.taskId=it.getLong("task_id")?:0; modelCode=it.getString("model_code")
                sceneId=it.getLong("scene_id")?:0; statusId=it.getLong("status_id")?:0
                robotId=it.getLong("robot_id")?:0; remark=it.getString("remark")
                creatorId=it.getLong("creator_id")?:0
                createTime=dateTimeString(it.get("create_time"))
                updatorId=it.getLong("updator_id")?:0
                updateTime=dateTimeString(it.get("update_time"))
                priority=it.getInt("priority")?:0; errCode=it.getInt("err_code")?:0
                allowlist=it.getString("allowlist"); denylist=it.getString("denylist")
                // Flag columns may arrive as Boolean or as a number depending on the driver, so
                // flagOf accepts both forms.
                scanOnTaking=flagOf(it.get("scan_on_taking"))
                scanOnPutting=flagOf(it.get("scan_on_putting"))
                dstlocid=it.getLong("dstlocid")?:0
                dstSceneId=it.getLong("dst_scene_id")?:0
                orderno=it.getString("orderno")
                zoneid=it.getLong("zoneid")?:0; poolid=it.getLong("poolid")?:0
                appendflag=flagOf(it.get("appendflag"))
                completeflag=flagOf(it.get("completeflag"))
                goals=it.getString("goals")
                caller=it.getString("caller")
                bindtime=dateTimeString(it.get("bindtime"))
                orderid=it.getLong("orderid")?:0
                jsonext=it.getString("jsonext")
                bizflag=it.getInt("bizflag")?:0
                boxcount=it.getInt("boxcount")?:0
            }
        }

        /**
         * A non-zero number counts as true, for example 2 gives true and 0 gives false; null and
         * any other type give false.
         */
        private fun flagOf(v:Any?):Boolean = when(v){
            is Boolean->v; is Number->v.toInt()!=0; else->false
        }

        /**
         * Dates are written with gFormat2Second, the same pattern that expired() parses, so a
         * value read from the database can be parsed back.
         */
        private fun dateTimeString(v:Any?):String? = when(v){
            null->null
            is LocalDateTime->v.format(DateExtention.gFormat2Second)
            is Timestamp->v.toLocalDateTime().format(DateExtention.gFormat2Second)
            else->v.toString()
        }

        /**插入新任务！并根据返回的自增主键ID更新taskinfo对象的taskId字段！*/
        fun insert(taskinfo:TaskInfo): Boolean {
            // The default timestamp is applied only when createTime is null; in that case
            // updateTime is given the same value, and otherwise updateTime is left as it is.
            if(taskinfo.createTime==null){taskinfo.createTime=LocalDateTime.now().format(DateExtention.gFormat2Second);taskinfo.updateTime=taskinfo.createTime}
            // Any exception from the insert is caught and becomes null, which the next steps turn
            // into false instead of letting it propagate.
            val l=kotlin.runCatching {
                val db=IWoodORM.instance().context()
                db.table("task_queue").insert {x-> x
                    .set("model_code",taskinfo.modelCode)
                    .set("scene_id",taskinfo.sceneId)
                    .set("dst_scene_id",taskinfo.dstSceneId)
                    .set("priority",taskinfo.priority)
                    .set("remark",taskinfo.remark)
                    .set("robot_id",taskinfo.robotId)
                    .set("dstlocid",taskinfo.dstlocid)
                    .set("bizflag",taskinfo.bizflag)
                    .set("boxcount",taskinfo.boxcount)
                    .set("orderno",taskinfo.orderno)
                    .set("zoneid",taskinfo.zoneid)
                    .set("poolid",taskinfo.poolid)
                    .set("appendflag",if(taskinfo.appendflag) 1 else 0)
                    .set("completeflag",if(taskinfo.completeflag) 1 else 0)
                    .set("goals",taskinfo.goals)
                    .set("status_id",taskinfo.statusId)
                    .set("creator_id",taskinfo.creatorId)
                    .set("updator_id",taskinfo.updatorId)
                    .set("create_time",taskinfo.createTime)
                    .set("update_time",taskinfo.updateTime)
                }
            }.getOrNull()
            // The generated key is taken as the new id; a null or non-positive value means the
            // insert failed and taskId is left unchanged.
            val newTaskId:Long= l?:0
            if(newTaskId<=0) return false
            taskinfo.taskId=newTaskId
            return true
        }
    }
    /**
     * The five core properties are open so that the empty instance can pin them to constant
     * values.
     */
    open var taskId:Long=0
    open var modelCode:String?=null
    @Volatile
    open var sceneId:Long=0
    @Volatile
    open var robotId:Long=0//可能还未分配机器人的时候，robotId被置为0！
    @Volatile
    open var statusId:Long=0
    var remark:String?=null
    var creatorId:Long=0
    var createTime:String?=null
    var updatorId:Long=0
    var updateTime:String?=null
    var priority:Int=0

    /**
     * @property errCode 错误码
     * @property allowlist 允许列表
     * @property denylist 拒绝列表
     * @property scanOnTaking 取货时扫码
     * @property scanOnPutting 放货时扫码
     * @property dstlocid 目标地码ID
     * @property orderno 任务单号
     */
    var errCode: Int = 0
    @Volatile
    var allowlist: String? = null     // 逗号分隔，例 "1,3,7"
    var denylist: String? = null      // 逗号分隔
    var scanOnTaking: Boolean = false
    var scanOnPutting: Boolean = false
    @Volatile
    var dstlocid: Long = 0
    /**目标场景ID，取自 task_queue.dst_scene_id；0=未指定。*/
    var dstSceneId: Long = 0

    var orderno: String? = null
    var zoneid: Long = 0
    var poolid: Long = 0

    /**是否追加任务。*/
    var appendflag: Boolean = false
    /** 任务是否已完结。*/
    @Volatile
    var completeflag: Boolean = false

    /**任务业务标志位*/
    var bizflag: Int =0
    /**装到机器人上的箱子数，0-无*/
    var boxcount: Int =0
    /**子任务目标，逗号分隔。*/
    var goals:String?=null
    /**调用方标识。*/
    var caller:String?=null
    /**机器人绑定任务的时间。*/
    var bindtime:String?=null
    /**关联的订单ID；0=无订单。*/
    var orderid:Long=0
    /**任务扩展信息（JSON字符串）；null=无扩展。*/
    var jsonext:String?=null
    /** Time (epoch millis) from which the task may be bound; 0 = at once. */
    var eventtime:Long=0


    /**
     * Only the listed fields appear in the output, so the text shows no bizflag, goals, jsonext or
     * eventtime values.
     */
    override fun toString(): String {
        return "TaskInfo(taskId=$taskId, modelCode=$modelCode, sceneId=$sceneId, robotId=$robotId, statusId=$statusId, remark=$remark, creatorId=$creatorId, createTime=$createTime, updatorId=$updatorId, updateTime=$updateTime, priority=$priority, errCode=$errCode, allowlist=$allowlist, denylist=$denylist, scanOnTaking=$scanOnTaking, scanOnPutting=$scanOnPutting, dstlocid=$dstlocid, orderno=$orderno, zoneid=$zoneid, poolid=$poolid, appendflag=$appendflag, completeflag=$completeflag)"
    }


    /** 是否未赋值/空任务。 */
    fun isempty(): Boolean = this== empty
    /** 是否已赋值/有效任务。 */
    fun isnotempty(): Boolean = !isempty()

    /**允许列表解析为机器人ID列表。*/
    fun allowlist(): List<Long> = allowlist?.split(",")?.mapNotNull { it.toLongOrNull() }?: emptyList()
    /**拒绝列表解析为机器人ID列表。*/
    fun denylist(): List<Long> = denylist?.split(",")?.mapNotNull { it.toLongOrNull() }?: emptyList()
    /**判断任务是否允许由指定机器人执行。*/
    fun allowed(robotid:Long):Boolean {
        // The allow list takes precedence. With "1,3,7", robot 3 is allowed and robot 4 is refused
        // whatever the deny list holds. Parts that do not parse as numbers are dropped, so "1,x"
        // yields [1].
        val allows=allowlist()
        if (allows.isNotEmpty()) return allows.contains(robotid)
        val denys=denylist()
        // Reached only when no allow entry parses; then any robot not in the deny list is allowed.
        if (denys.isNotEmpty()) return !denys.contains(robotid)
        // With neither list set, every robot is allowed.
        return true
    }
    /**判断任务是否超过 RCS_TASK_EXPIRE_DAYS 天无更新（已过期）；时间无法解析时也视为过期。*/
    fun expired():Boolean {
        // A task without an updateTime never counts as expired.
        val ut=updateTime?:return false
        return try {
            val t0=java.time.LocalDateTime.parse(ut, DateExtention.gFormat2Second)
            // With a limit of N days, a task expires once its last update is earlier than the
            // current time minus N days.
            t0.isBefore(java.time.LocalDateTime.now().plusDays(-RCSEnv.RCS_TASK_EXPIRE_DAYS.toLong()))
        } catch (e:Throwable) { true }
    }
    /**判断任务是否拒绝由指定机器人执行。*/
    fun denied(robotid:Long):Boolean { return !allowed(robotid) }
    /**子任务目标列表。*/
    fun goallist():List<String> = goals?.split(",")?: listOf()

    /**
     * Exposes the flag as 1 or 0, the same encoding insert uses for flag columns.
     */
    fun scanontaking():Int = if(scanOnTaking) 1 else 0

    fun scanonputting():Int = if(scanOnPutting) 1 else 0

    /** 是否内部辅助任务：按 modelCode 查找 [TaskModelCode.innerflag]，未识别的 code 一律判 false。*/
    fun isinnertask():Boolean {
        // The enum is searched linearly by code; a null or unknown modelCode leaves m null.
        val m=com.galsatec.agvserver.server.constant.TaskModelCode.values()
            .firstOrNull { it.code==modelCode }
        // A null m or a null innerflag is passed to Helpers.isTrue, and the result of that call is
        // returned as the answer.
        return Helpers.isTrue(m?.innerflag)
    }
}
