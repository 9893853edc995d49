/*
 * Runs an external command in a given directory with a time limit and reports the outcome as a
 * ShellResult; it can also stop the JVM after an optional delay. runshell waits on the process,
 * kills it on timeout, and maps exit code zero to the shared DONE result. Any error while starting
 * or waiting ends in a result that carries the exception.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.common.threading.AsyncService
import java.io.File
import java.util.concurrent.TimeUnit

object ShellHelper {
    data class ShellResult(
        var ok: Boolean = false,
        var msg: String? = null,
        var exception: Throwable? = null,
        var exitcode: Int = 0,
        var output: String? = null
    ) {
        companion object {
            /**
             * DONE and TIMEOUT are single shared instances with mutable fields, so changing one
             * changes what every later caller receives.
             */
            val DONE = ShellResult(ok = true)
            val TIMEOUT = ShellResult(msg = "timeout")
        }
    }

    /**
     * commandWithArgs is the program followed by its arguments, started directly without a shell,
     * so pipes and redirects are not interpreted; an empty list makes start throw, which ends in
     * the catch below.
     */
    fun runshell(workdir:String,commandWithArgs: List<String> = listOf(), timeoutSeconds: Int = 10): ShellResult {
        MagicHelper.info("shell.runshell: $commandWithArgs")
        val processBuilder = ProcessBuilder(commandWithArgs)
        val file= File(workdir)
        processBuilder.directory(file)
        try {
            val process = processBuilder.start()
            // process output is not captured, so outputs[0] stays null
            val outputs = arrayOfNulls<String>(1)
            val finished=process.waitFor(timeoutSeconds.toLong(),TimeUnit.SECONDS)
            if(!finished){
                // A process still running at the deadline is killed and reported as TIMEOUT, whose
                // ok is false.
                process.destroyForcibly()
                return ShellResult.TIMEOUT
            }else{
                val exitcode=process.exitValue()
                if(exitcode==0) {
                    return ShellResult.DONE
                }else{
                    return ShellResult(ok=false, msg = "exit code $exitcode", exitcode = exitcode, output = outputs[0])
                }
            }

        } catch (e: Throwable) {
            // ok stays false and exitcode is 0 here, so callers must check ok or exception rather
            // than exitcode alone.
            return ShellResult(exception = e, exitcode = 0, msg = e.message)
        }
    }

    //进程退出
    //@param delayseconds > 0 有效
    //@param status = 退出代码
    fun halt(delayseconds:Int,status: Int) {
        MagicHelper.info("shell.halt delay=$delayseconds status=$status")
        // Runs on a pool thread so the caller returns at once; Runtime.halt skips shutdown hooks,
        // so nothing registered for a normal exit runs.
        AsyncService.gCachedThreadPool.submit {
            if(delayseconds>0) {
                Thread.sleep(TimeUnit.SECONDS.toMillis(delayseconds.toLong()))
            }
            Runtime.getRuntime().halt(status)
        }
    }
}
