/*
 * Shared helpers for the scheduled services. call_magic_script makes a no-parameter get on
 * MagicHelper.api and logs any non-null result. launch runs an action through Helpers.launch
 * between begin and end log lines, and the end line gives the elapsed milliseconds.
 */
package com.galsatec.agvserver.server.autodba

import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import java.util.concurrent.TimeUnit

object AutoHelper {
    const val BASE_PATH = "/rcs/api/system/58d33d224e677e84cc925beb84900c69"
    fun call_magic_script(path:String,fnlog:(Any?)->Unit):Any?{
        return try{
            val res = MagicHelper.api.get(path,emptyMap())
            if( res!= null){
                fnlog(res)
                res
            }else{
                null
            }
        }catch(e:Throwable){
            fnlog("WARNING ${e.message}")
            null
        }
    }
    fun launch(logger:(Any?)->Unit,action:() -> Unit) {
        Helpers.launch {
            logger("begin")
            val startNanos = Helpers.nanos()
            action()
            logger(
                "end cost=${
                    TimeUnit.NANOSECONDS.toMillis(
                        Helpers.nanos() - startNanos
                    )
                }ms"
            )
        }
    }
}
