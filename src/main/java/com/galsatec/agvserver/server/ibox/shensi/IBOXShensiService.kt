/*
 * Bridges robot box-transfer events to IBOX devices over HTTP. Each hooked handler checks the
 * server protocol, gathers the IBOX code, cell number and container fields into a map, builds auth
 * headers from the configured caller, and hands the map to httppostmap. httppostmap reads the API
 * path and scheme from the server's remark JSON and posts either on a shared pool of eight threads
 * or inline. It then maps the reply to an IORequestResultFlag for the event's callback and raises
 * a linking-state event. afterrunthen_100_hookevents must run before events arrive, and
 * cancellations are wrapped as retryable requests for IBOXNotifyService.
 */
package com.galsatec.agvserver.server.ibox.shensi

import com.galsatec.agvserver.server.alertcenter.planning.IBOXLinkingStateEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.env.RCSEnv
import com.galsatec.agvserver.server.ibox.IBOXApi
import com.galsatec.agvserver.server.ibox.IBOXApiConfig
import com.galsatec.agvserver.server.ibox.IBOXRequestDeliversResult
import com.galsatec.agvserver.server.ibox.NotifyPuttingDoneEvent
import com.galsatec.agvserver.server.ibox.NotifyTakingDoneEvent
import com.galsatec.agvserver.server.ibox.RequestPuttingBatchEvent
import com.galsatec.agvserver.server.ibox.RequestPuttingEvent
import com.galsatec.agvserver.server.ibox.RequestTakingBatchEvent
import com.galsatec.agvserver.server.ibox.RequestTakingEvent
import com.galsatec.agvserver.server.ioswap.IORequestResultFlag
import com.galsatec.agvserver.server.ioswap.IOSwapBox
import com.galsatec.agvserver.server.ioswap.RequestStoreResult
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rcs.model.SceneModel
import com.galsatec.agvserver.server.rgs.BasicRGSResult
import com.galsatec.agvserver.server.rgs.shensi.RGSTokenService
import com.galsatec.agvserver.server.serverinfo.IServerInfoDataService
import com.galsatec.agvserver.server.serverinfo.ServerInfo
import com.galsatec.common.json.GsonLib
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.strings.isJson
import com.alibaba.druid.util.DaemonThreadFactory
import java.time.Duration
import java.util.concurrent.Executors
import org.springframework.boot.web.client.RestTemplateBuilder
import org.springframework.http.HttpEntity
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpMethod
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.web.client.RestTemplate

/**
 * Being a singleton, the pool and HTTP client below are shared by every handler and every caller
 * of httppostmap.
 */
object IBOXShensiService : ServiceBase() {
    private const val IBOXTHREADCOUNT = 8
    /**
     * The pool has a fixed IBOXTHREADCOUNT threads from DaemonThreadFactory; when all are busy on
     * slow posts, further asynchronous posts wait in the pool's queue.
     */
    private val threadpool = Executors.newFixedThreadPool(
        IBOXTHREADCOUNT, DaemonThreadFactory(this.javaClass.simpleName))


    /**
     * One client serves all posts, with connect and read timeouts from RCSEnv. A timeout throws
     * inside httppostmap's runCatching, so it ends as ERROR.
     */
    val mHttpClient: RestTemplate = RestTemplateBuilder()
        .setConnectTimeout(Duration.ofSeconds(RCSEnv.RCS_HTTP_CLIENT_CONN_TIMEOUT_SECONDS))
        .setReadTimeout(Duration.ofSeconds(RCSEnv.RCS_HTTP_CLIENT_READ_TIMEOUT_SECONDS))
        .build()

    // 默认ibox编号
    private const val defaultiboxno = "00"

    private val iboxregex = Regex("^ibox\\d{1,2}$")
    private val intregex = Regex("^\\d{1,2}$")

    // 默认ibox格子号
    private const val defaultiboxcell = 1

    /**
     * Writes to the ibox Influx table under this class's simple name, with a fixed -1 argument and
     * the calling function's name.
     */
    private fun info(fnname:String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.ibox, -1, javaClass.simpleName, fnname, msg)
    }

    /**
     * Until these hooks are registered, none of the handlers below receive events.
     */
    fun afterrunthen_100_hookevents() {
        info("afterrunthen_100_hookevents")
        EventBusService.hook(RequestTakingEvent::class, ::handleRequestTakingEvent)
        EventBusService.hook(RequestTakingBatchEvent::class, ::handleRequestTakingBatchEvent)
        EventBusService.hook(NotifyTakingDoneEvent::class, ::handleNotifyTakingDoneEvent)
        EventBusService.hook(RequestPuttingEvent::class, ::handleRequestPuttingEvent)
        EventBusService.hook(RequestPuttingBatchEvent::class, ::handleRequestPuttingBatchEvent)
        EventBusService.hook(NotifyPuttingDoneEvent::class, ::handleNotifyPuttingDoneEvent)

        EventBusService.hook(BeforeIBOXCancelledEvent::class, ::handleBeforeIBOXCancelledEvent)
    }

    /**
     * The match ignores case and a null proto gives false, so every handler returns silently
     * without calling e.fncallback.
     */
    private fun checkproto(proto: String?): Boolean {
        return "ibox".equals(proto, true) ||
                "iboxv2".equals(proto, true)
    }

    // 申请下货
    fun handleRequestTakingEvent(e: RequestTakingEvent) {
        fun _log(msg: Any) {
            info("handleRequestTakingEvent", msg)
        }
        // This and each early return below leave e.fncallback uncalled, so the caller gets no
        // result at all.
        if (!checkproto(e.serverinfo.proto))
            return

        val b = e.boxinfo
        val c = e.cellinfo

        // The IBOX code comes from the server owning the cell, while the headers and the POST
        // target come from e.serverinfo. These can be two different server records.
        val iboxcode = getiboxcode(c.ioserverid)
        if (iboxcode == null) {
            _log("WARNING: failed get iboxcode")
            return
        }
        val cfg = IBOXApiConfig.fromjson(e.serverinfo.remark)

        // cell is parsed from the alias by parsecellno, so an alias "A-03" sends 3.
        val data = mapOf(
            "iBoxCode" to iboxcode, // String
            "containerCode" to b.boxcode, // String
            "cell" to parsecellno(c.aliasname), // Int
            "locationCode" to c.aliasname, // String
            "rgsTaskId" to b.rgstaskid, // String
            "emptyFlag" to b.emptyflag, // String
            "containerSpec" to (b.boxspec ?: ""), // String
        )

        val headermap = getHeaderMapByCaler(cfg.caller)

        // The call is asynchronous and returns at once. The callback passes on only the flag and
        // drops the response body.
        httppostmap(IBOXApi.requestDeliver, e.robotid,
            e.serverinfo, data, headermap, true) { flag, response ->
            e.fncallback(flag)
        }
    }

    // 申请批量下货
    fun handleRequestTakingBatchEvent(e: RequestTakingBatchEvent) {
        fun _log(msg: Any) {
            info("handleRequestTakingBatchEvent", msg)
        }
        if (!checkproto(e.serverinfo.proto))
            return

        // The first box fixes the cell, server and IBOX code for the whole batch; later boxes only
        // add their own container entries.
        val b0 = e.boxlist.firstOrNull()
        if (b0 == null) {
            _log("return empty boxlist")
            return
        }

        val c0 = e.scene.cellof(b0.srccellid, b0.srcalias)
        if (c0 == null) {
            _log("return cell not found: ${b0.srccellid}/${b0.srcalias}")
            return
        }

        val server = IServerInfoDataService.instance().loadall().firstOrNull { it.serverid == c0.ioserverid }
        if (server == null) {
            _log("return server not found")
            return
        }

        val cfg = IBOXApiConfig.fromjson(server.remark)

        val containerCodes = e.boxlist.map { b ->
            val cell = e.scene.cellof(b.srccellid, b.srcalias)
            if (cell == null) {
                _log("return cell not found: ${b.srccellid}/${b.srcalias}")
                // Because map is inline, this return leaves the whole handler: one unknown cell
                // drops the entire batch, with no request and no callback.
                return
            }
            mapOf(
                "containerCode" to b.boxcode, // String
                "cell" to parsecellno(cell.aliasname), // Int
                "locationCode" to cell.aliasname, // String
                "rgsTaskId" to b.rgstaskid, // String
                "emptyFlag" to b.emptyflag, // String
                "containerSpec" to (b.boxspec ?: ""), // String
            )
        }

        // iBoxCode is read from the server config rather than through getiboxcode, so a blank code
        // is not checked here.
        val data = mapOf(
            "iBoxCode" to cfg.iboxcode, // String
            "containerCodes" to containerCodes,
        )

        val headermap = getHeaderMapByCaler(cfg.caller)

        // httppostmap passes a body only with SUCCEEDED or FAILED. ERROR arrives with a null body
        // and takes the else branch.
        val callback = { flag: IORequestResultFlag, response: String? ->
            if (!response.isNullOrBlank()) {
                e.fncallback(flag, MagicHelper.gson.fromJson(response, IBOXRequestDeliversResult::class.java))
            } else {
                e.fncallback(IORequestResultFlag.ERROR, null)
            }
        }
        httppostmap(IBOXApi.requestDelivers, e.robotid, e.serverinfo,
            data, headermap, true, callback)
    }

    /**
     * A null or blank caller sends no auth headers. Otherwise token T and tenant 5 give
     * Authorization "Bearer T" and Cookie "Abp.TenantId=5". A missing token still sends the
     * literal "Bearer empty-token".
     */
    fun getHeaderMapByCaler(caller: String?): Map<String, String> {
        if (caller.isNullOrBlank())
            return emptyMap()

        // 获取accesstoken
        val accesstoken = RGSTokenService.accesstoken(caller) ?: "empty-token"

        val tenantid = RGSTokenService.tenantid(caller)

        val headermap = mapOf(
            "Authorization" to "Bearer $accesstoken",
            "Cookie" to "Abp.TenantId=$tenantid",
        )
        return headermap
    }

    // 通知申请下货完成
    private fun handleNotifyTakingDoneEvent(e: NotifyTakingDoneEvent) {
        fun _log(msg: Any) {
            info("handleNotifyTakingDoneEvent", msg)
        }
        if (!checkproto(e.serverinfo.proto))
            return

        val b = e.boxinfo
        val c = e.cellinfo

        val iboxcode = getiboxcode(c.ioserverid)
        if (iboxcode == null) {
            _log("WARNING: failed get iboxcode")
            return
        }
        val cfg = IBOXApiConfig.fromjson(e.serverinfo.remark)

        // The payload matches the deliver request, but it goes to confirmDeliver, and only the
        // flag is passed back.
        val data = mapOf(
            "iBoxCode" to iboxcode, // String
            "containerCode" to b.boxcode, // String
            "cell" to parsecellno(c.aliasname), // Int
            "locationCode" to c.aliasname, // String
            "rgsTaskId" to b.rgstaskid, // String
            "emptyFlag" to b.emptyflag, // String
            "containerSpec" to (b.boxspec ?: ""), // String
        )

        val headermap = getHeaderMapByCaler(cfg.caller)

        httppostmap(IBOXApi.confirmDeliver, e.robotid, e.serverinfo,
            data, headermap, true) { flag, response ->
            e.fncallback(flag)
        }
    }

    // 申请入货
    fun handleRequestPuttingEvent(e: RequestPuttingEvent) {
        fun _log(msg: Any) {
            info("handleRequestPuttingEvent", msg)
        }
        if (!checkproto(e.serverinfo.proto))
            return

        val b = e.boxinfo
        val c = e.cellinfo

        val iboxcode = getiboxcode(c.ioserverid)
        if (iboxcode == null) {
            _log("WARNING: failed get iboxcode")
            return
        }
        val cfg = IBOXApiConfig.fromjson(e.serverinfo.remark)

        val data = mapOf(
            "iBoxCode" to iboxcode, // String
            "containerCode" to b.boxcode, // String
            "cell" to parsecellno(c.aliasname), // Int
            "locationCode" to c.aliasname, // String
            "rgsTaskId" to b.rgstaskid, // String
            "emptyFlag" to b.emptyflag, // String
            "containerSpec" to (b.boxspec ?: ""), // String
        )

        val headermap = getHeaderMapByCaler(cfg.caller)

        // ERROR and FAILED pass through with a null result.
        httppostmap(IBOXApi.requestStore, e.robotid, e.serverinfo,
            data, headermap, true) { flag, response ->
            when (flag) {
                IORequestResultFlag.ERROR, IORequestResultFlag.FAILED -> { // 失败
                    e.fncallback(flag, null)
                }

                else -> {
                    // From httppostmap only SUCCEEDED reaches this branch, so response is a
                    // non-blank JSON body here.
                    val finalresult = MagicHelper.gson.fromJson(response, RequestStoreResult::class.java)
                    val result = finalresult.result
                    // A successful HTTP reply is still turned into FAILED when the device gives no
                    // result, iBoxResult is false, wait is 1 or no cells are listed.
                    if (result == null || !result.iBoxResult || result.wait == 1 || result.cells.isEmpty()) {
                        _log("WARNING !iBoxResult || wait == 1 || cells.isEmpty")
                        e.fncallback(IORequestResultFlag.FAILED, null)
                        return@httppostmap
                    }

                    e.fncallback(flag, result)
                }
            }
        }
    }

    // 申请批量上货
    fun handleRequestPuttingBatchEvent(e: RequestPuttingBatchEvent) {
        fun _log(msg: Any) {
            info("handleRequestPuttingBatchEvent", msg)
        }
        if (!checkproto(e.serverinfo.proto))
            return

        val robot = e.robot
        // Cells are resolved from the robot's scene model by destination cell and alias. The batch
        // taking handler instead uses the event's scene and the source fields.
        val scene = robot.scenemodel()

        val b0 = e.boxlist.firstOrNull()
        if (b0 == null) {
            _log("return empty boxlist")
            return
        }

        // The first box's destination cell picks the server, and so the IBOX code and caller for
        // the whole batch.
        val c0 = scene.cellof(b0.dstcellid, b0.dstalias)
        if (c0 == null) {
            _log("return cell not found: ${b0.dstcellid}/${b0.dstalias}")
            return
        }

        val server = IServerInfoDataService.instance().loadall().firstOrNull { it.serverid == c0.ioserverid }
        if (server == null) {
            _log("WARNING server not found: ${c0.ioserverid}")
            return
        }

        val cfg = IBOXApiConfig.fromjson(server.remark)

        val containerCodes = e.boxlist.map { b ->
            val cell = scene.cellof(b.dstcellid, b.dstalias)
            if (cell == null) {
                _log("return cell not found: ${b.dstcellid}/${b.dstalias}")
                // As in the taking batch, this non-local return abandons the whole batch without a
                // callback.
                return
            }
            mapOf(
                "containerCode" to b.boxcode, // String
                "cell" to cell.cellno,
                "locationCode" to cell.aliasname, // String
                "rgsTaskId" to b.rgstaskid, // String
                "emptyFlag" to b.emptyflag, // String
                "containerSpec" to (b.boxspec ?: ""), // String
            )
        }

        val data = mapOf(
            "iBoxCode" to cfg.iboxcode, // String
            "containerCodes" to containerCodes,
        )

        val headermap = getHeaderMapByCaler(cfg.caller)

        // The body is judged again through BasicRGSResult.success. A missing body, as with ERROR,
        // reports ERROR.
        val callback= { flag: IORequestResultFlag, response: String? ->
            if (response.isNullOrBlank()) {
                e.fncallback(IORequestResultFlag.ERROR)
            } else {
                val result = GsonLib.toObject(response, BasicRGSResult::class.java)
                e.fncallback(if (result.success) IORequestResultFlag.SUCCEEDED else IORequestResultFlag.FAILED)
            }
        }
        // robot.robotId is used only for logging and the linking-state event.
        httppostmap(IBOXApi.requestStoreBatch, robot.robotId, e.serverinfo,
            data, headermap, true, callback)
    }

    // 通知上货完成
    fun handleNotifyPuttingDoneEvent(e: NotifyPuttingDoneEvent) {
        fun _log(msg: Any) {
            info("handleNotifyPuttingDoneEvent", msg)
        }
        if (!checkproto(e.serverinfo.proto))
            return

        val b = e.boxinfo
        val c = e.cellinfo

        val iboxcode = getiboxcode(c.ioserverid)
        if (iboxcode == null) {
            _log("WARNING: failed get iboxcode")
            return
        }
        val cfg = IBOXApiConfig.fromjson(e.serverinfo.remark)

        val data = mapOf(
            "iBoxCode" to iboxcode, // String
            "containerCode" to b.boxcode, // String
            "cell" to parsecellno(c.aliasname), // Int
            "locationCode" to  c.aliasname, // String
            "rgsTaskId" to b.rgstaskid, // String
            "emptyFlag" to b.emptyflag, // String
            "containerSpec" to (b.boxspec ?: ""), // String
        )

        val headermap = getHeaderMapByCaler(cfg.caller)

        httppostmap(IBOXApi.confirmStore, e.robotid, e.serverinfo,
            data, headermap, true) { flag, response ->
            e.fncallback(flag)
        }
    }

    /**
     * Every call reloads all server records and takes the first with this id, then reads iboxcode
     * from its remark JSON. A missing server gives null; a blank code is logged but still
     * returned, so callers that test only for null go on with it.
     */
    fun getiboxcode(serverid: Long): String? {
        fun _log(msg: Any) {
            info("getiboxcode", msg)
        }
        val iboxcode = IServerInfoDataService.instance().loadall().firstOrNull { it.serverid == serverid }
            ?.let { IBOXApiConfig.fromjson(it.remark)?.iboxcode }
        if (iboxcode.isNullOrBlank()) {
            _log("WARNING: failed parse iboxcode, serverid=${serverid}")
        }
        return iboxcode
    }

    /**
     * 以JSON方式POST datamap到IBOX接口, 结果通过fncallback回调
     */
    fun httppostmap(api: IBOXApi, robotid: Long,
        serverinfo: ServerInfo,
        datamap: Map<String,Any?>,
        headermap: Map<String, String>  = emptyMap(),
        asyncflag: Boolean = true,
        fncallback: (IORequestResultFlag, String?) -> Unit
    ): Boolean {
        fun _log(msg: Any) {
            info("httppostmap", msg)
        }
        _log("robotid=$robotid data=$datamap server=${serverinfo.proto}/${serverinfo.httphost}:${serverinfo.httpport} api=$api")

        // With no remark there are no API paths to resolve. The callback gets ERROR at once on the
        // caller's thread, even for asynchronous calls, true is returned, and no linking event is
        // raised.
        if (serverinfo.remark.isNullOrBlank()) {
            _log("return invalid server.remark: ${serverinfo.serverid}")
            fncallback(IORequestResultFlag.ERROR, null)
            return true
        }

        val cfg = IBOXApiConfig.fromjson(serverinfo.remark)
        val apipath = cfg.get(api)
        val url = "${cfg.httpproto()}://${serverinfo.httphost}:${serverinfo.httpport}$apipath"
        // Only header names are logged, so the bearer token stays out of the log.
        _log("url=$url data=$datamap header=${headermap.keys}")

        val fnpost = {
            val finalresult = runCatching {
                val reqheader = HttpHeaders().apply {
                    // Content type is set after the custom headers, so a Content-Type entry in
                    // headermap is replaced by JSON.
                    headermap.forEach { (k, v) -> set(k, v) }
                    contentType = MediaType.APPLICATION_JSON
                }
                val request = HttpEntity(datamap, reqheader)
                // With RestTemplate's default error handler, 4xx and 5xx replies throw here. They
                // reach the failure branch below as exceptions, not the status check.
                val response = mHttpClient.exchange(url, HttpMethod.POST, request, String::class.java)
                val body = response.body
                _log("response.code=${response.statusCode} body=$body")

                // 判断http状态码
                if (response.statusCode != HttpStatus.OK) {
                    // For a non-200 success status or a blank or non-JSON body, the callback gets
                    // ERROR. runCatching still succeeds, so the linking event reports success.
                    _log("return response not ok")
                    fncallback(IORequestResultFlag.ERROR, null)
                } else if (body.isNullOrBlank() || !body.isJson()) {
                    _log("return invaid body")
                    fncallback(IORequestResultFlag.ERROR, null)
                } else {
                    // 进入回调
                    val finalresult = MagicHelper.gson.fromJson(body, BasicRGSResult::class.java)
                    // The body is passed on in both cases so that handlers can parse their own
                    // result types from it.
                    if (finalresult.success) {
                        fncallback(IORequestResultFlag.SUCCEEDED, body)
                    } else {
                        fncallback(IORequestResultFlag.FAILED, body)
                    }
                }
            }
            if (finalresult.isFailure) {
                // Anything thrown inside the block ends up here. That includes exceptions from
                // fncallback itself, in which case the callback runs a second time with ERROR.
                val e = finalresult.exceptionOrNull()
                _log("return WARNING: ${e?.message}")
                fncallback(IORequestResultFlag.ERROR, null)
            }
            EventBusService.raise(IBOXLinkingStateEvent(robotid,
                finalresult.isSuccess, serverinfo.httphost, serverinfo.httpport))
            finalresult.isSuccess
        }


        // 是否异步调用方式
        return if (asyncflag) {
            threadpool.submit {
                fnpost()
            }
            true
        } else {
            fnpost()
        }
    }

    /**
     * Takes the last non-blank dash-separated part and accepts it only if it is one or two digits.
     * "A-01-3" gives 3, while "A-123", "A-3x", "A-" and a null alias all fall back to
     * defaultiboxcell, 1.
     */
    private fun parsecellno(cellalias: String?): Int {
        if (cellalias.isNullOrBlank())
            return defaultiboxcell
        val arr = cellalias.split('-').filterNot { it.isBlank() }
        if(arr.isEmpty())
            return defaultiboxcell
        val cellno = arr.last()
        val result = intregex.find(cellno) ?: return defaultiboxcell
        return result.value.toInt()
    }

    fun handleBeforeIBOXCancelledEvent(e:BeforeIBOXCancelledEvent) {
        fun _log(msg: Any) {
            info("handleBeforeIBOXCancelledEvent", msg)
        }
        _log(e)

        // The server list is loaded once and shared by every group below; getiboxcode still
        // reloads it for each group.
        val scene = e.robot.scenemodel()
        val serverlist = IServerInfoDataService.instance().loadall()

        val fnpost2ibox= {scene: SceneModel,
                          serverlist: List<ServerInfo>,
                          map: Map<String?, List<IOSwapBox>>,
                          putting: Boolean ->
            map.values.forEach { bl ->
                val b0 = bl.firstOrNull() ?: return@forEach
                // Putting groups look up the destination cell and taking groups the source cell,
                // in both cases from the group's first box.
                val cell = (if (putting) scene.cellof(b0.dstcellid, b0.dstalias)
                    else scene.cellof(b0.srccellid, b0.srcalias)) ?: return@forEach
                val server = serverlist.firstOrNull {
                    it.serverid == cell.ioserverid
                } ?: return@forEach
                val iboxcode = getiboxcode(cell.ioserverid) ?: return@forEach
                val cfg = IBOXApiConfig.fromjson(server.remark)

                if (!bl.any()) return@forEach

                // containerCodes is one string shaped like a JSON array, so boxes B1 and B2 give
                // ["B1","B2"]. It is posted as a string value, not as a nested array.
                val data = mapOf(
                    "iBoxCode" to iboxcode,
                    "containerCodes" to bl.joinToString(",", "[", "]") {
                        "\"${it.boxcode}\""
                    },
                )

                val headermap = getHeaderMapByCaler(cfg.caller)

                // The post is deferred. IBOXNotifyService receives a request pooled per robot and
                // keyed by the payload text, with retry count and lifetime taken from the device
                // config.
                val request = IBOXRequest(IBOXApi.cancelTask,
                    pool = "agv:${e.robot.robotId}",
                    key = data.toString(),
                    maxretry = cfg.requestMaxRetry,
                    maxseconds = cfg.requestExpireSeconds
                ) {
                    // The inner post runs synchronously, so the block's last value is
                    // httppostmap's real Boolean outcome. The response is only logged.
                    httppostmap(IBOXApi.cancelTask, e.robot.robotId, server,
                        data, headermap, false) { flag, response ->
                        _log("flag=$flag, response=$response")
                    }
                }
                IBOXNotifyService.submit(request)
            }
        }

        val boxlist = e.boxlist
        // The shelf-name prefix test ignores case. A box whose source and destination shelves both
        // start with ibox appears in both lists and gets a cancel request in each pass.
        val takinglist = boxlist.filter { it.srcshelfname?.startsWith("ibox", true) == true }
        val puttinglist = boxlist.filter { it.dstshelfname?.startsWith("ibox", true) == true }
        if (takinglist.any()) {
            // Grouping by shelf name sends one cancel request per IBOX shelf, covering all of that
            // shelf's boxes.
            val map = takinglist.groupBy { it.srcshelfname }
            fnpost2ibox(scene, serverlist, map, false)
        }
        if (puttinglist.any()) {
            val map = puttinglist.groupBy { it.dstshelfname }
            fnpost2ibox(scene, serverlist, map, true)
        }
    }

}
