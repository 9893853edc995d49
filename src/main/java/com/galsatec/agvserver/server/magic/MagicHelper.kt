/*
 * Gathers helper modules, platform services and upload-directory setup into one object that
 * scripts use as a single entry point. The redis and iotdashboard getters look up their service
 * again on every access. Building the object raises an afterInit event through Helpers.launch, and
 * the numbered afterinitthen functions prepare the upload directory and a default image. The vda
 * functions pass their work straight to VDACommandService.
 */
package com.galsatec.agvserver.server.magic

import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.i18n.I18nService
import com.galsatec.agvserver.server.iot.IotDashboardService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.IRcsCmd
import com.galsatec.agvserver.server.rcs.RobotControlService
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.spring.ContextService
import com.galsatec.agvserver.server.vda5050.VDACommandService
import com.galsatec.common.Helpers
import com.galsatec.common.eventing.EventHelper
import com.galsatec.common.io.FileService
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object MagicHelper {

    val gUserDir = System.getProperty("user.dir")  //exe all run path
    /**
     * Trailing separators are stripped from the working directory before joining, so a user.dir of
     * /opt/rcs gives /opt/rcs/../upload/, a sibling of the run directory.
     */
    val gUploadDir = listOf(gUserDir.trimEnd(File.separatorChar), "../upload/").joinToString(File.separator)

    val beans = ConcurrentHashMap<String, Any>()

    /**
     * Writes to the httpapi Influx table with 0L and two empty strings as the other arguments;
     * called with no argument it records the text called.
     */
    fun info(msg: Any? = "called") {
        InfluxLogger.log(InfluxTable.httpapi, 0L, "", "", msg)
    }

    /**
     * Null messages are dropped, and a Throwable is logged as its full stack trace rather than its
     * toString.
     */
    fun log(msg: Any?) {
        if(msg == null) return
        if(msg is Throwable) {
            info(msg.stackTraceToString())
        } else {
            info(msg.toString())
        }
    }

    fun afterinitthen_100_inituploaddir() {
        val dir = gUploadDir
        info("inituploaddir: $dir")
        val file = File(dir)
        // Only a missing directory is created; any exception from mkdirs is logged and not
        // rethrown, so startup carries on.
        if(file.exists().not()) {
            val r = runCatching {
                file.mkdirs()
            }
            if(r.isFailure) {
                info(r.exceptionOrNull()?.stackTraceToString())
            }
        }
    }

    fun afterinitthen_200_createdefaultimg() {
        // Each part loses its trailing separators before joining, so /opt/rcs/../upload/ yields
        // /opt/rcs/../upload/default-scene-bgimg.png.
        val path = listOf(gUploadDir, "default-scene-bgimg.png").joinToString(File.separator) { it.trimEnd(File.separatorChar) }
        info("createdefaultimg: $path")
        // An existing file is left untouched, and if the bundled image cannot be read nothing is
        // written.
        if(files.exists(path).not()) {
            info("createdefaultimg: file not exists: $path")
            io.readstaticbytes("images/1000x1000.png")?.let {
                files.write_bytes(path, pngdata = it)
                info("createdefaultimg: done writing $path")
            }
        }
    }

    /***********MagicModules*****BEGIN*******/
    val web = WebHelper
    val validator = ValidateHelper
    val data = DataHelper
    val strings = StringHelper
    val json = JsonHelper
    val gson = Gson()
    val time = TimeHelper
    val assertor = AssertHelper
    val config = ConfigHelper
    val lang = LangHelper
    val image = ImageHelper
    val files = FileService
    val excel = ExcelHelper
    val uuid = UUIDHelper
    val api = MagicInvoker
    val rcs = RobotControlService
    val eventbus = EventBusHelper
    val http = HttpHelper
    val restful = RestfulHelper
    val license = LicenseHelper
    val io = IOHelper
    val springcontext = ContextService
    val influxdb = InfluxDBHelper
    val vl = VictoriaLogsHelper
    val logo = LogoHelper
    val cache = CacheHelper
    val shell = ShellHelper
    val i18n = I18nService
    val env = RCSEnv
    val sql = SQLHelper
    /***********MagicModules*****END*******/

    fun now(): Long { return Helpers.now() }

    //--- function and bean extensions.
    //like: `fun MagicModule.function() { }` and define as function invokable at magic api web.
    //like: `object MagicModule { fun clazz() = clazzInstance }`  and define as invokable at magic api web.

    val redis: RedisService? get() = RedisService.instance()

    /**
     * The !! throws if the context returns no bean.
     */
    val iotdashboard: IotDashboardService get() = ContextService.getBean(IotDashboardService::class.java)!!

    /**
     * This block comes after the property declarations, so every module field is already set when
     * afterInit is raised.
     */
    init {
        //这个全局初始化动作前提就是 只需要初始化一次即可, 否则需要考虑并发情况.
        Helpers.launch {
            EventHelper.raise(MagicHelper, "afterInit")
        }
    }

    /** 
     * 手动下发命令前校验（供 Magic 脚本等调用）。
     * @return null：允许下发；否则为拒绝下发时的错误说明。 
     */
    fun vdaEvaluateManualDispatch(robotId: Long, cmd: IRcsCmd): String? {
        return VDACommandService.evaluateManualDispatch(robotId, cmd)
    }

    /** 
     * 清除 VDA 错误前的停止/暂停处理，再清除 errors 或返回原因。
     * @return null：可按机器错误原因文案清除。非 null：须根据 errors 展示原因，由调用方处理。
     */
    fun vdaErrorRecoveryStopPauseThenClearErrorsOrReason(robotId: Long): String? {
        return VDACommandService.vdaErrorRecoveryStopPauseThenClearErrorsOrReason(robotId)
    }

    /** 是否 VDA 车辆。 */
    fun vdaIsVdaVehicle(robotId: Long): Boolean {
        return VDACommandService.isVda5050VehicleForMagic(robotId)
    }

    /** 映射为 VDA instantActions 的手动下发指令 code 集合，供 Magic 脚本做交集/子集比较等。 */
    fun vdaSupportedManualCmdCodes(): Set<String> {
        return VDACommandService.vdaSupportedManualCmdCodes()
    }
}
