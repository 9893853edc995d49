/*
 * Turns alert events into database work and runs that work one job at a time on a single daemon
 * thread. handleAlertEvent builds an insert or close job, logs its name and adds it to a shared
 * queue. mainloop, started by afterrunthen_200_startmainloop, drains the queue and calls the DAO.
 * Events are only received after afterrunthen_100_hookevents registers the hook. Jobs queued
 * before the loop starts wait in the queue.
 */
package com.galsatec.agvserver.server.alertcenter

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeInsertAgvAlertLogEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.threading.DaemonThreadFactory
import com.galsatec.common.time.DateExtention
import com.galsatec.common.time.ofEpochMillis
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/*
 * insert/close alertlog
 */
object AlertLogPersistentService : ServiceBase() {

    /**
     * Logs to the root Influx table, tagged with this object's simple class name and the given
     * method label.
     */
    private fun info(method : String, msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * The name labels the job in the enqueue log and in any failure warning; runner holds the
     * deferred DAO call.
     */
    data class NamedJob(val name: String,
                        val runner: () -> Unit)

    /*
     * 预防并发问题, 通过单线程消费队列来解决
     */
    private val threadpool: ExecutorService = Executors.newSingleThreadExecutor(DaemonThreadFactory(javaClass.simpleName))
    /**
     * Event threads write to this queue and only the loop thread reads it. It is unbounded, so
     * jobs pile up if the loop is never started.
     */
    private val jobqueue = ConcurrentLinkedQueue<NamedJob>()

    fun afterrunthen_100_hookevents() {
        EventBusService.hook(AlertEvent::class) { handleAlertEvent(it) }
    }

    fun afterrunthen_200_startmainloop() {
        // The loop never returns, so it holds the executor's only thread for good.
        threadpool.submit { mainloop() }
    }

    internal fun handleAlertEvent(e: AlertEvent) {
        // An insert job is null when RobotLsmService knows no robot with that id. The event is
        // then dropped without any log.
        val job = if (e.closeflag) toCloseJob(e) else toInsertJob(e)
        job?.apply {
            logHandleAlertEvent(this.name)
            jobqueue.offer(this) // ConcurrentLinkedQueue正常情况下不会返回false，可放心使用offer方法
        }
    }

    private fun toCloseJob(e: AlertEvent): NamedJob {
        return NamedJob("close ${e.robotid},${e.errcode}") {
            // The close time is the event's own createtime, formatted to seconds, not the time the
            // job runs. The returned row count is only logged.
            val closetime = e.createtime.ofEpochMillis().format(DateExtention.gFormat2Second)
            val dao = IAgvAlertLogDAO.instance()
            val rows = dao.close(e.robotid,e.errcode,closetime,e.errmsg)
            info("toCloseJob", "r=${e.robotid} e=${e.errcode} rows=${rows}")
        }
    }

    private fun toInsertJob(e: AlertEvent): NamedJob? {
        val robot = RobotLsmService.get(e.robotid) ?: return null
        // sceneId is read on the calling thread when the event arrives, not later when the job
        // runs.
        val sceneid = robot.info.sceneId
        return NamedJob("insert ${e.robotid},${e.errcode}") {
            val alertLog = AgvAlertLog()
            alertLog.sceneid = sceneid
            alertLog.taskid = e.taskid
            alertLog.robotid = e.robotid
            alertLog.chascmdno = e.chascmdno
            alertLog.liftcmdno = e.liftcmdno
            alertLog.errcode = e.errcode
            alertLog.errmsg = e.errmsg
            alertLog.createtime = e.createtime.ofEpochMillis().format(DateExtention.gFormat2Second)
            // Listeners are given the same AgvAlertLog object that is inserted on the next line.
            EventBusService.raise(BeforeInsertAgvAlertLogEvent(alertLog))
            val rows = IAgvAlertLogDAO.instance().insert(alertLog)
            info("toInsertJob", "r=${e.robotid} e=${e.errcode} rows=${rows}")
        }
    }

    private fun logHandleAlertEvent(msg: Any?) {
        info("handleAlertEvent", msg)
    }

    private fun logMainloop(msg: Any?) {
        info("mainloop", msg)
    }

    /**
     * Polls every 10 ms and sleeps even after running a job, so three queued jobs take at least 30
     * ms. runCatching keeps a failing job from ending the loop.
     */
    private fun mainloop() {
        while (true) {
            if (jobqueue.isNotEmpty()) {
                jobqueue.poll()?.let { job ->
                    runCatching { job.runner() }.onFailure {
                        logMainloop("WARNING ${job.name}: ${it.message}")
                    }
                }
            }
            Thread.sleep(10)
        }
    }
}
