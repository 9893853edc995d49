/*
 * Spring component that triggers three periodic scripts under TIMER_BASE: minutely at second 5 of
 * each minute, hourly at 15 seconds past each hour, and daily at 00:00:30. Each method pairs its
 * path with a local logger tagged by its own name. It passes both to launch, which calls the
 * script through AutoHelper, so begin, result or warning, and end-with-cost lines go to the Influx
 * root table.
 */
package com.galsatec.agvserver.server.autodba

import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
class AutoTimerService {
    companion object{
        const val TIMER_BASE = "${AutoHelper.BASE_PATH}/timer"
    }
    /**
     * The script's result or warning goes to the same logger as the begin and end lines.
     */
    fun launch(logger:(Any?)->Unit,path:String){
        AutoHelper.launch(logger){
            AutoHelper.call_magic_script(path,logger)
        }
    }
    @Scheduled(cron="5 * * * * ?")
    fun minutely(){
        val path = "$TIMER_BASE/minutely"
        val fn = ::minutely
        fun _log(msg:Any?){
            log(method = fn.name, msg = msg)
        }
        launch(::_log,path)
    }
    @Scheduled(cron="15 0 * * * ?")
    fun hourly(){
        val path = "$TIMER_BASE/hourly"
        val fn = ::hourly
        fun _log(msg:Any?){
            log(method = fn.name, msg = msg)
        }
        launch(::_log,path)
    }
    @Scheduled(cron="30 0 0 * * ?")
    fun daily(){
        val path = "$TIMER_BASE/daily"
        val fn = ::daily
        fun _log(msg:Any?){
            log(method = fn.name, msg = msg)
        }
        launch(::_log,path)
    }
    fun log(method: String, msg: Any?) {
        InfluxLogger.log(
            table = InfluxTable.root,
            robotid = 0L,
            classtag = this.javaClass.simpleName,
            methodtag = method,
            msg = msg)
    }
}
