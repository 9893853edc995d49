/*
 * Buffers cluster node log entries in memory and writes them in batches to the ha_cluster_log
 * table; it also lists tags, reads recent rows per tag and purges old rows. append can be called
 * from any thread and only queues items, so nothing reaches the database until startMainLoop
 * starts the single background thread or a caller runs flush. The background loop first drains a
 * retry deque of failed rows, then the queue. Write, read and purge failures are logged to
 * InfluxDB and raise live alerts through the event bus, and drop and write-failure alerts fire
 * only on every Nth occurrence.
 */
package com.galsatec.agvserver.server.hacluster

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.threading.DaemonThreadFactory
import com.galsatec.common.time.DateExtention
import java.sql.Timestamp
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.noear.wood.DataItem

/**
 * 容灾节点日志访问对象
 *
 * 写入容灾节点运行日志，支持按 [tag] 读取及清理历史。
 *
 * 采用内存队列 + 批量写入机制。
 */
object HAClusterLogDAO {

    /**
     * Every query, insert and delete in this object targets this one table name.
     */
    const val TABLE_NAME = "ha_cluster_log"

    /** 单条内容上限（字符） */
    const val MAX_CONTENT_LEN = 2000

    /** 标签上限（字符） */
    const val MAX_TAG_LEN = 64

    /** 写库队列上限，超限丢弃不阻塞业务线程 */
    const val MAX_QUEUE_SIZE = 8192

    /** 告警 codeLine：批量写入失败 */
    const val ALERT_WRITE_FAILED = 1

    /** 告警 codeLine：队列持续满载丢弃 */
    const val ALERT_QUEUE_OVERFLOW = 2

    /** 告警 codeLine：分类加载失败 */
    const val ALERT_LOAD_FAILED = 3

    /** 告警 codeLine：定时清理失败 */
    const val ALERT_CLEAN_FAILED = 4

    /** 队列满载丢弃数达到此步进倍数发起一次告警 */
    private const val DROP_ALERT_STEP = 100L

    /** 写库失败连续达到此轮次发起一次告警 */
    private const val WRITE_FAIL_ALERT_STEP = 10

    /** 历史日志数超过此阈值时分批清理 */
    const val PURGE_BATCH_THRESHOLD = 50_000L

    /** 分批清理每批上限 */
    const val PURGE_BATCH_SIZE = 5_000

    // region 批量写入

    /** 单线程批量写库线程池 */
    private val threadpool = Executors.newSingleThreadExecutor(DaemonThreadFactory(HAClusterLogDAO::class.java.simpleName))

    /** 待写入队列，超限时丢弃最旧条 */
    private val jobqueue = ConcurrentLinkedQueue<DataItem>()

    /** 待写入队列大小（手动计数） */
    private val queuesize = AtomicInteger(0)

    /** 写库失败待下一轮重试的缓存（单线程访问） */
    private val pendingretry = ArrayDeque<DataItem>()

    /** 队列满载累计丢弃数（监控用） */
    private val droppedcount = AtomicLong(0)

    /** 写库连续失败轮次 */
    private val failrounds = AtomicInteger(0)

    /** 写库主循环是否已启动 */
    private val loopflag = AtomicBoolean(false)

    /**
     * 异步追加一条容灾节点日志到内存队列（由单线程后台批量写入）。
     *
     * @param tag 日志分类标签
     * @param content 日志内容
     */
    fun append(tag: String, content: String) {
        // The tag is trimmed and cut to 64 characters, while content is only cut to 2000
        // characters; if either is blank after that, the entry is ignored, so a tag of "   " never
        // reaches the queue.
        val t = tag.trim().take(MAX_TAG_LEN)
        val c = content.take(MAX_CONTENT_LEN)
        if (t.isBlank() || c.isBlank()) {
            return
        }

        // 队列满载时丢弃最老一条为新条腾挪位置，避免队列堵死
        while (queuesize.get() >= MAX_QUEUE_SIZE && jobqueue.poll() != null) {
            queuesize.decrementAndGet()
            toCountDropped()
        }

        // Only the tag and content columns are set here; id and create_time are not set in this
        // code.
        val item = DataItem()
        item.set("tag", t)
        item.set("content", c)
        jobqueue.offer(item)
        queuesize.incrementAndGet()
    }

    /**
     * 启动后台批量写库主循环（幂等）。
     *
     * 主循环在线程池内轮询队列：达到批量大小或达到刷新间隔即批量 insertList 入库；
     * 若距上一次刷新已超刷新间隔但不足批量大小，仍触发刷新，避免日志长期滞留。
     */
    fun startMainLoop() {
        // compareAndSet makes every call after the first a no-op, and nothing clears the flag, so
        // the loop is started at most once.
        if (!loopflag.compareAndSet(false, true)) {
            return
        }
        log("startMainLoop", "begin")
        threadpool.submit { mainloop() }
    }

    /**
     * 后台写库主循环：达批量或超间隔即刷库；每轮 sleep 减少 CPU 占用。
     *
     * sleep 时长按配置间隔取 `min(50, 间隔)` 但不小于 10ms，消费延迟受配置制约；
     * 异常被吞并保证线程不中断。
     *
     * @return 无（由 [threadpool] 托管执行）
     */
    private fun mainloop() {
        // Batch size and flush interval are read once, when the loop starts.
        val batchsize = RCSEnv.RCS_HA_LOG_BATCH_SIZE
        val flushmillis = RCSEnv.RCS_HA_LOG_FLUSH_MILLIS
        // The wait between checks always lies between 10 and 50 ms: a 1000 ms interval gives 50
        // ms, and a 5 ms interval gives 10 ms.
        val tickmillis = flushmillis.coerceAtMost(50L).coerceAtLeast(10L)
        val batch = ArrayList<DataItem>(batchsize)
        var lastflush = System.currentTimeMillis()

        while (true) {
            runCatching {
                // Pending work counts both the queue and the retry deque, so retried rows also
                // count toward the size trigger.
                val pending = queuesize.get() + pendingretry.size
                if (pending <= 0) {
                    // 队列空时也推进 lastflush，防止负载骤升刚负载就立刻触发一次 flush
                    if (System.currentTimeMillis() - lastflush >= flushmillis) {
                        lastflush = System.currentTimeMillis()
                    }
                    return@runCatching
                }

                // With batch size 100 and a 1000 ms interval, 30 items left 1200 ms since the last
                // write trigger on time and all 30 are drained. 150 items trigger on size: 100 are
                // written now and 50 on a later tick.
                val duetime = System.currentTimeMillis() - lastflush >= flushmillis
                val duesize = pending >= batchsize
                if (duetime || duesize) {
                    toDrain(batch, batchsize)
                    if (batch.isNotEmpty()) {
                        toFlush(batch)
                        lastflush = System.currentTimeMillis()
                    }
                }
            }.onFailure {
                toMainloopLog("WARNING ${it.message}")
                // 异常时兜底，将本轮原批保留到下一轮重试
                for (item in batch.asReversed()) {
                    pendingretry.addFirst(item)
                }
            }
            // The one buffer is reused on every round, so it must be emptied before the next drain
            // adds to it.
            batch.clear()

            // An interrupted sleep is swallowed, so the loop never exits.
            runCatching {
                Thread.sleep(tickmillis)
            }
        }
    }

    /**
     * 拼装本轮批量数据：优先消化上一轮写库失败留下的缓存，不足批量大小再从队列补齐。
     *
     * @param batch 累加缓冲区（输出参数）
     * @param batchsize 批量上限
     */
    private fun toDrain(batch: MutableList<DataItem>, batchsize: Int) {
        // Rows that failed earlier are taken before new queue items, which keeps them ahead of
        // newer entries.
        while (batch.size < batchsize && pendingretry.isNotEmpty()) {
            batch.add(pendingretry.removeFirst())
        }
        while (batch.size < batchsize) {
            val item = jobqueue.poll() ?: break
            queuesize.decrementAndGet()
            batch.add(item)
        }
    }

    /**
     * 执行批量入库，成功清零失败计数；异常时全量回灌重试缓存（受 [MAX_QUEUE_SIZE] 上限保护）。
     *
     * @param batch 待写入数据
     */
    private fun toFlush(batch: List<DataItem>) {
        // A success resets the round counter, so the alert counts only consecutive failures.
        runCatching { toInsert(batch) }.onSuccess {
            failrounds.set(0)
        }.onFailure {
            toFlushLog("WARNING size=${batch.size} ${it.message}")
            // 缓存区已满时丢弃滞留数据
            for (item in batch.asReversed()) {
                if (pendingretry.size >= MAX_QUEUE_SIZE) {
                    toCountDropped()
                    continue
                }
                pendingretry.addFirst(item)
            }
            // With a step of 10, the alert fires on failure rounds 10, 20, 30 and so on.
            val n = failrounds.incrementAndGet()
            if (n % WRITE_FAIL_ALERT_STEP != 0) {
                return
            }
            toRaiseAlert(
                ALERT_WRITE_FAILED,
                "容灾日志批量写库连续失败 $n 轮，待重试 ${pendingretry.size} 条: ${
                    it.message
                }"
            )
        }
    }

    /**
     * 执行批量 insertList 入库，校验返回值。
     *
     * @param batch 待写入数据
     * @return true=入库成功
     * @throws IllegalStateException insertList 返回失败
     */
    private fun toInsert(batch: List<DataItem>): Boolean {
        if (batch.isEmpty()) {
            return true
        }
        val db = IWoodORM.instance().context()
        // A false return is turned into an exception, so toFlush and flush handle it the same way
        // as a database error.
        val ok = db.table(TABLE_NAME).insertList(batch)
        if (!ok) {
            throw IllegalStateException("insertList returned false, size=${batch.size}")
        }
        return true
    }

    /**
     * 立即把队列中所有待入库日志写库（不经批量触发条件）。
     *
     * @return 实际写入条数；队列为空返回 0；写库失败会回灌队列并返回已成功条数
     */
    fun flush(): Int {
        // Runs on the caller's thread and reads only the queue, not the retry deque; it writes one
        // batch at a time until the queue is empty or a write fails.
        val batchsize = RCSEnv.RCS_HA_LOG_BATCH_SIZE
        var written = 0
        while (true) {
            val batch = ArrayList<DataItem>(batchsize)
            while (batch.size < batchsize) {
                val item = jobqueue.poll() ?: break
                queuesize.decrementAndGet()
                batch.add(item)
            }
            if (batch.isEmpty()) {
                return written
            }
            runCatching { toInsert(batch) }.onSuccess {
                written += batch.size
            }.onFailure {
                flushLog("WARNING size=${batch.size} ${it.message}")
                // 写库失败则回灌队列，由主循环下一轮重试
                for (item in batch.asReversed()) {
                    jobqueue.offer(item)
                    queuesize.incrementAndGet()
                }
                return written
            }
        }
    }

    /**
     * 查询当前队列中待写入的数量。
     *
     * @return 待写入容灾日志条数
     */
    fun queueSize(): Int = queuesize.get()

    /**
     * 查询历史累计被丢弃的日志数。
     *
     * @return 累计丢弃条数
     */
    fun droppedCount(): Long = droppedcount.get()

    /**
     * 累计单条丢弃计数，并按步进倍数发起队列满载告警。
     *
     * 队列满载丢弃最旧条或重试缓存已满丢弃时调用。
     */
    private fun toCountDropped() {
        // With a step of 100, the overflow alert fires when the running count reaches 100, 200 and
        // so on.
        val n = droppedcount.incrementAndGet()
        if (n % DROP_ALERT_STEP != 0L) {
            return
        }
        toRaiseAlert(
            ALERT_QUEUE_OVERFLOW,
            "容灾日志写库队列溢出，累计丢弃 $n 条"
        )
    }
    // endregion

    /**
     * 枚举 createdAt 不早于 [since] 范围内出现过的全部标签。
     *
     * @param since 起始时间（含边界 `createdAt >= since`）
     * @return 去重后的标签列表（字典序）；失败返回空列表并告警
     */
    fun listTags(since: String): List<String> {
        val result = runCatching {
            val db = IWoodORM.instance().context()
            // The time bound is passed as a bound parameter and compared with create_time; blank
            // tags are filtered out after the query.
            db.sql(
                "select distinct tag from $TABLE_NAME where create_time>=? order by tag",
                since
            ).getArray<String>("tag").filter { it.isNotBlank() }
        }
        result.onFailure {
            listTagsLog("WARNING since=$since ${it.message}")
            toRaiseAlert(ALERT_LOAD_FAILED, "容灾日志加载 tag 列表失败: ${it.message}")
            // Because onFailure is inline, this return leaves listTags itself with an empty list.
            return emptyList()
        }
        val tags = result.getOrNull().orEmpty()
        listTagsLog("since=$since tags=${tags.size}")
        return tags
    }

    // region 读取

    /**
     * 按 tag 读取 createdAt 不早于 [since] 范围最新 [limit] 条的记录（ASC，含边界 `createdAt >= since`）。
     *
     * @param tag 日志分类标签，精确匹配
     * @param since 起始时间（含边界 `createdAt >= since`）
     * @param limit 窗口内最新 N 条（ASC）
     * @return 日志记录列表；失败返回空列表并告警
     */
    fun listRows(tag: String, since: String, limit: Int): List<HAClusterLog> {
        if (limit <= 0) {
            return emptyList()
        }
        val result = runCatching {
            val db = IWoodORM.instance().context()
            // Descending order by id with a limit picks the newest rows by id, and reversed() then
            // returns them in ascending order: with limit 3 and ids 1 to 10, the query yields 10,
            // 9, 8 and the result is 8, 9, 10.
            val rows = db.table(TABLE_NAME)
                .whereEq("tag", tag)
                .andGte("create_time", since)
                .orderByDesc("id")
                .limit(limit)
                .selectDataList("id,tag,content,create_time")
            rows.map(::fromDataItem).reversed()
        }
        result.onFailure {
            listRowsLog("WARNING tag=$tag since=$since ${it.message}")
            toRaiseAlert(ALERT_LOAD_FAILED, "容灾日志加载失败 tag=$tag: ${it.message}")
        }
        return result.getOrNull().orEmpty()
    }

    /**
     * 按 tag 读取 createdAt 不早于 [since] 范围最新 [limit] 条的内容（ASC，含边界 `createdAt >= since`）。
     *
     * @param tag 日志分类标签，精确匹配
     * @param since 起始时间（含边界 `createdAt >= since`）
     * @param limit 窗口内最新 N 条（ASC）
     * @return 内容列表；失败返回空列表并告警
     */
    fun listContents(tag: String, since: String, limit: Int): List<String> =
        listRows(tag, since, limit)
            .map { it.content }
            .filter { it.isNotBlank() }

    /**
     * 将库记录映射为容灾日志实体。
     *
     * @param item 库记录
     * @return 容灾日志实体
     */
    private fun fromDataItem(item: DataItem): HAClusterLog {
        val log = HAClusterLog()
        // Missing columns fall back to 0 and the empty string, so the mapping never returns null
        // fields for id, tag or content.
        log.id = item.getLong("id") ?: 0L
        log.tag = item.getString("tag").orEmpty()
        log.content = item.getString("content").orEmpty()
        log.createTime = dateTimeString(item.get("create_time"))
        return log
    }

    /**
     * 将库返回的 createdAt 统一格式化为精确到秒的时间字符串。
     *
     * 兼容 LocalDateTime / Timestamp / 其他类型 toString 兜底。
     *
     * @param v 库原始字段值
     * @return 格式化后的时间字符串；为空返回 null
     */
    private fun dateTimeString(v: Any?): String? = when (v) {
        // A null time stays null; both date types are formatted with the shared to-the-second
        // format, and any other type falls back to toString.
        null -> null
        is LocalDateTime -> v.format(DateExtention.gFormat2Second)
        is Timestamp -> v.toLocalDateTime().format(DateExtention.gFormat2Second)
        else -> v.toString()
    }
    // endregion

    // region 定时清理

    /**
     * 清理 createdAt 早于 [before] 的历史日志，返回删除条数（0=无旧日志，负=失败告警）。
     *
     * 行数超过 [PURGE_BATCH_THRESHOLD] 时按 [PURGE_BATCH_SIZE] 分批清理。
     *
     * @param before 阈值时间字符串
     * @return 删除条数；失败返回 -1 并告警
     */
    fun purge(before: String): Int {
        val result = runCatching {
            val db = IWoodORM.instance().context()
            // The count of older rows decides whether to delete in one statement or in batches.
            val total = db.table(TABLE_NAME).whereLt("create_time", before).count()
            when {
                total <= 0 ->
                    0

                total > PURGE_BATCH_THRESHOLD -> {
                    purgeLog("batching total=$total threshold=$PURGE_BATCH_THRESHOLD")
                    var deleted = 0
                    // The round limit bounds the loop even if matching rows keep appearing: a
                    // total of 60000 gives 60000 / 5000 + 10 = 22 rounds.
                    val maxrounds = (total / PURGE_BATCH_SIZE + 10).toInt()
                    for (round in 0 until maxrounds) {
                        val ids = db.table(TABLE_NAME)
                            .whereLt("create_time", before)
                            .orderByAsc("id")
                            .limit(PURGE_BATCH_SIZE)
                            .selectArray<Any>("id")
                        // An empty id page means no older rows remain, so batching stops early.
                        if (ids.isNullOrEmpty()) {
                            break
                        }
                        deleted += db.table(TABLE_NAME).whereIn("id", ids).delete()
                        purgeLog("round=$round batch=${ids.size} deleted=$deleted")
                    }
                    deleted
                }

                else -> {
                    // At or below the threshold, every older row is removed by a single delete
                    // statement.
                    db.table(TABLE_NAME).whereLt("create_time", before).delete()
                }
            }
        }
        result.onFailure {
            purgeLog("WARNING before=$before ${it.message}")
            toRaiseAlert(ALERT_CLEAN_FAILED, "容灾日志清理失败: ${it.message}")
        }
        // The result is null only after a failure, which maps to -1.
        val rows = result.getOrNull() ?: return -1
        purgeLog("before=$before rows=$rows")
        return rows
    }
    // endregion

    // region 内部工具
    /**
     * 向 EventBusService 投送一条容灾日志告警。
     *
     * @param codeLine 告警码
     * @param message 告警文本
     */
    private fun toRaiseAlert(codeLine: Int, message: String) {
        // A failure to raise the alert is swallowed, and each alert expires after one hour.
        runCatching {
            EventBusService.raise(
                LiveAlertMsg(
                    codeFile = this::class.java.simpleName,
                    codeLine = codeLine,
                    message = message,
                    0L,
                    0L,
                    expireSeconds = TimeUnit.HOURS.toSeconds(1)
                )
            )
        }
    }
    // endregion

    // region InfluxDB

    fun log(method: String, msg: Any?) {
        // Every message goes to the root table, tagged with this object's simple class name and
        // the calling method name.
        InfluxLogger.log(InfluxTable.root, 0, this::class.java.simpleName, method, msg)
    }

    private fun toMainloopLog(msg: Any?) {
        log("mainloop", msg)
    }

    /**
     * Messages from the background loop's write path are tagged "flush".
     */
    private fun toFlushLog(msg: Any?) {
        log("flush", msg)
    }

    /**
     * Messages from the caller-driven flush use the same "flush" tag as the background write path.
     */
    private fun flushLog(msg: Any?) {
        log("flush", msg)
    }

    private fun listTagsLog(msg: Any?) {
        log("listTags", msg)
    }

    private fun listRowsLog(msg: Any?) {
        log("listRows", msg)
    }

    private fun purgeLog(msg: Any?) {
        log("purge", msg)
    }

    // endregion
}
