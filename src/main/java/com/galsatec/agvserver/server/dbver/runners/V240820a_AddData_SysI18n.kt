/*
 * Widens the text columns of sys_i18n and seeds it with pairs of Chinese and English strings for
 * the server's labels, statuses, messages and AGV command help text. ddl() returns the three ALTER
 * statements followed by the INSERT, and run executes them in that order through JdbcTemplate.
 * Because the ALTERs come first, the rows are inserted after the column changes have been
 * attempted. Each statement succeeds or fails on its own, and failures are written to the Influx
 * log instead of being thrown.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 *   新增起步数据 - sys_i18n
 */
object V240820a_AddData_SysI18n : IPatchRunner {

    /**
     * Writes to InfluxTable.root under this object's simple class name, tagged with the calling
     * method's name; msg defaults to "called" when only the method is given.
     */
    private fun log(method :String  , msg :Any = "called" ){
        InfluxLogger.log(InfluxTable.root ,-1 , this::class.java.simpleName, method, msg)
    }


    /**
     * alter table sys_i18n
     *     modify cn varchar(200) not null;
     *
     * alter table sys_i18n
     *     modify en varchar(500) null;
     *
     * alter table sys_i18n
     *     modify ko varchar(500) null;
     */
    const val sqlModifyCN = "alter table sys_i18n modify cn varchar(200) not null"
    /**
     * en and ko are both widened to 500 characters and made nullable, while cn stays required at
     * 200 characters.
     */
    const val sqlModifyEN = "alter table sys_i18n modify en varchar(500) null"
    const val sqlModifyKO = "alter table sys_i18n modify ko varchar(500) null"

    /**
     * Only cn and en are supplied, so ko takes its column default on every new row. INSERT IGNORE
     * makes MySQL skip a row that collides with an existing unique key instead of failing the
     * whole statement, so rerunning this patch does not abort on rows already present. The
     * trailing semicolon after the raw string ends the Kotlin declaration and is not part of the
     * SQL.
     */
    const val sqlAddData = """
INSERT IGNORE INTO sys_i18n (cn,en) VALUES
	 ('1层','Layer-1'),
	 ('2层','Layer-2'),
	 ('3层','Layer-3'),
	 ('4层','Layer-4'),
	 ('5层','Layer-5'),
	 ('6层','Layer-6'),
	 ('7层','Layer-7'),
	 ('8层','Layer-8'),
	 ('begin-battery-replacing指令无需附加参数','begin-battery-replacing (none parameters)'),
	 ('charge-control <int 0-停止、1-开始>','charge-control <int 0-stop 1-start>'),
	 ('chas-backward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1>','chas-backward <double x, meter> <double y, meter> <double max-speed, meter> <int radar-mode 0-off 1-on>'),
	 ('chas-forward <double 目的x坐标,米> <double 目的y坐标,米> <double 最大速度,米> <int,避障模式,0/1>','chas-forward <double x, meter> <double y, meter> <double max-speed, meter> <int radar-mode 0-off 1-on>'),
	 ('chas-rotate <int 0-托盘不动,1-托盘随动> <double 角度, 0/90/180/-90/-180> <int,避障模式,0/1>','chas-rotate <int 0-without-tray,1-with-tray> <double angle, 0/90/180/-90/-180> <int radar-mode 0-off 1-on>'),
	 ('component-init <选项，保留0>','component-init <option default 0>'),
	 ('error-reset <选项，保留0>','error-reset <option default 0>'),
	 ('lift-control <int 0-放下,1-抬起> <int 0-不检查货架 1-检查> <string 货架码,抬起时有效>','lift-control <int 0-down,1-up> <int 0-no-checking 1-checking> <string shelf-code for raising-up>'),
	 ('lift-revolve <double 高度> <double 角度> <int 0-不扫码 1-扫码>','lift-revolve <double height> <double angle> <int 0-scan-off 1-scan-on>'),
	 ('localization-mode <模式, QR/SLAM/ODOM> <x坐标> <y坐标> <角度>','localization-mode <mode, QR/SLAM/ODOM> <x> <y> <angle>'),
	 ('loop <int 循环次数> <string 逗号分隔的多条指令>','loop <int times> <string comma-separated list of command strings>'),
	 ('loop-cancel (无任何参数)','loop-cancel (none parameters)'),
	 ('pick-box <冒号分隔的料箱码> <是否校验,0/1> <储位,0-8>','pick-box <string box-code> <scan-mode, 0-off 1-on> <layer-no, 0-8>'),
	 ('raise-alarm <int 错误码> <string 错误提示语>','raise-alarm <int error-code> <string error-message>'),
	 ('RCS已关闭外系统接口，请先开启','Portal API Closed'),
	 ('release-box shelve=x y z 朝向 box=编码  check=是否校验 scan=是否扫码','release-box shelve=x y z angle box=box-code  check=checking-box-code,0-off/1-on scan=scan-mode,0-off/1-on'),
	 ('revolve-control <double 方向, 0/90/-90/180/-180> <double 速度, 角度/秒>','revolve-control <double angle, 0/90/-90/180/-180> <double rotate-speed, angle/second>'),
	 ('scan-box shelve=<double x坐标> <double y坐标> <double 高度> <int 朝向 0/+-90/180>','scan-box shelve=<double x> <double y> <double height> <int angle 0/+-90/180>'),
	 ('set-stack <空格间隔的各储位料箱码, 0表示空, 从抱叉位开始0-8, 最多9个>','set-stack <space-separated list of box codes, 0 for empty, position 0 for fork, others for inside storage, from the bottom up , up to 9 items>'),
	 ('store-box <冒号分隔的料箱码> <是否校验,0/1> <储位,0-8>','store-box <string box-code> <int checking-mode,0-off/1-on> <int inside-storage-layer, 0-8>'),
	 ('take-box shelve=x y z 朝向 box=编码 check=是否校验 scan=是否扫码','take-box shelve=x y z angle box=box-code check=checking-mode,0-off/1-on scan=scanning-mode,0-off/1-on'),
	 ('中','Middle'),
	 ('从','From'),
	 ('低','Low'),
	 ('作业区','Work-Zone'),
	 ('充电','Charging'),
	 ('出入库交换','I/O waybill'),
	 ('到','To'),
	 ('区域组','Zone'),
	 ('区域组ID','Zone-ID'),
	 ('区域组名称','Zone-Name'),
	 ('场景不存在或已删除','Scene Not Found'),
	 ('处理中运单数','Processing-Orders'),
	 ('就绪','Utilizable'),
	 ('工作','Working'),
	 ('已取消','Cancelled'),
	 ('已完成','Done'),
	 ('已暂停','Paused'),
	 ('异常','Abnormal'),
	 ('当前车辆数','Bound-AGVs'),
	 ('待处理','Waiting'),
	 ('手动导航','Manual-Navigation'),
	 ('执行中','Executing'),
	 ('批量拣选','Batch-Picking'),
	 ('换电','Changing-Battery'),
	 ('故障','Fault'),
	 ('料箱列表最少需要1项','Box list must not be empty'),
	 ('无','None'),
	 ('无效','Malfunc'),
	 ('最大车辆数','Max-AGVs'),
	 ('最大运单数','Max-Orders'),
	 ('最小车辆数','Min-AGVs'),
	 ('泊车','Parking'),
	 ('流水线','Roller'),
	 ('离线','Offline'),
	 ('空闲','Idle'),
	 ('箱号','Box'),
	 ('组内序号','Sequence-NO'),
	 ('认证令牌无效','Authorization Failed'),
	 ('货架ID','Shelf-ID'),
	 ('货架名称','Shelf-Name'),
	 ('运单池','Pool'),
	 ('运单池ID','Pool-ID'),
	 ('运单池名称','Pool-Name')""";

    /**
     * The list order is the execution order used by run.
     */
    override fun ddl() = listOf(
        sqlModifyCN ,
        sqlModifyEN,
        sqlModifyKO,
        sqlAddData
    )

    /**
     * Adds the fixed method tag "run" to each message logged during the patch.
     */
    private  fun runLog( msg :Any) { log("run" , msg )}

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>)  {
        // each statement runs on its own; a failure is only logged
        ddl().forEach {
            // runCatching is called with the SQL string as its receiver, so inside the block this
            // refers to the statement text.
            it.runCatching {
                // execute returns no result, which suits both the ALTERs and the INSERT.
                jdbc.execute(this)
            }.onFailure {
                // Here it is the Throwable. A null message is logged as "WARNING null". run
                // returns normally even if all four statements fail.
                runLog("WARNING ${it.message}")
            }
        }

    }


}
