/*
 * Seeds and corrects the Chinese, English and Japanese translation rows in sys_i18n for the
 * autogate configuration page and for the '自动门-Modbus' step label. The four SQL statements are
 * kept as properties, and ddl() returns them in a fixed order. run() executes them one by one
 * through JdbcTemplate and logs any failure instead of throwing. The order matters: existing step
 * rows are corrected first. The page's rows are then deleted and reinserted, so the seed can be
 * applied again without duplicates. Last, the step row is added only if inserting it does not
 * conflict with an existing key.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * 自动门 autogate 页多语言（sys_i18n）追加种子：
 *   - step 页 cn='自动门-Modbus' 的 en/jp 译名修正
 *   - page='to-autogate.html' 整页种子（先删后插）
 *   - step 页补 INSERT IGNORE
 */
object V260717b_AddData_i18n_autogate : IPatchRunner {
    /**
     * Sends a message to the root Influx table, tagged with this object's class name and the given
     * method name. msg defaults to "called" when no message is passed.
     */
    private fun log(method: String, msg: Any? = "called") {
        // For a Kotlin object this is the object's own class name, so every log entry from this
        // runner carries the same class label.
        val cn = javaClass.simpleName
        InfluxLogger.log(InfluxTable.root, -1, cn, method, msg)
    }

    /**
     * Matches the step label whose page is '-', NULL or empty, so it catches every blank marker a
     * step row might carry. Rows with the same cn on a real page are left unchanged.
     */
    val sqlUpdateStep = "UPDATE sys_i18n SET en='Autogate-Modbus', jp='自動ドア-Modbus' WHERE cn='自动门-Modbus' AND (page='-' OR page IS NULL OR page='');"
    /**
     * Removes every row of the page so that the insert below starts from an empty set. It must run
     * before sqlInsertPage, or a second run would try to add the same rows again.
     */
    val sqlDelPage = "DELETE FROM sys_i18n WHERE page='to-autogate.html';"
    /**
     * The whole page seed is one multi-row statement, so run() executes it with a single call. If
     * it fails, it produces one warning. The page column is the same literal on every row, and it
     * must match the value used in sqlDelPage.
     */
    val sqlInsertPage = """
        INSERT INTO sys_i18n (cn,en,jp,page) VALUES
        	 ('自动门-Modbus 配置','Autogate-Modbus Configuration','自動ドア-Modbus設定','to-autogate.html'),
        	 ('现有列表','Existing List','既存リスト','to-autogate.html'),
        	 ('新增配置','Add Configuration','設定を追加','to-autogate.html'),
        	 ('编辑配置','Edit Configuration','設定を編集','to-autogate.html'),
        	 ('门数量','Gate Count','ドア数','to-autogate.html'),
        	 ('操作','Actions','操作','to-autogate.html'),
        	 ('加载中','Loading','読み込み中','to-autogate.html'),
        	 ('基本信息','Basic Info','基本情報','to-autogate.html'),
        	 ('对接网关 autogate_modbus。Host/Port 填门控 PLC 或串口服务器地址；Name 建议与现场门名一致（如「1楼卷帘门」）。','Gateway proto autogate_modbus. Fill Host/Port with door PLC or serial server; Name should match site door name (e.g. Floor1 shutter).','ゲートウェイ autogate_modbus。Host/Port はドアPLCまたはシリアルサーバ；Name は現場のドア名に合わせる（例：1Fシャッター）。','to-autogate.html'),
        	 ('门控设备 IP','Door controller IP','ドア制御装置IP','to-autogate.html'),
        	 ('ModbusTCP 端口，常见 502 / 8899','ModbusTCP port, commonly 502 / 8899','ModbusTCPポート（一般的に502/8899）','to-autogate.html'),
        	 ('固定，勿改','Fixed, do not change','固定（変更不可）','to-autogate.html'),
        	 ('配置显示名','Display name','表示名','to-autogate.html'),
        	 ('当前仅支持 V1','V1 only for now','現在はV1のみ対応','to-autogate.html'),
        	 ('1号自动门','Autogate No.1','1番自動ドア','to-autogate.html'),
        	 ('V1 协议参数','V1 Protocol Parameters','V1プロトコルパラメータ','to-autogate.html'),
        	 ('按现场点表填写。常见：读状态用功能码 4，写开关用功能码 6；status_opened_value 填「读到该值表示门已开」（0 或 1，以点表为准）。','Fill from site point table. Common: status FC=4, write FC=6; status_opened_value means opened (0 or 1 per table).','現場点表に従って記入。一般：状態読取FC4、書込FC6；status_opened_valueは開扉値（0/1は点表準拠）。','to-autogate.html'),
        	 ('Modbus 从站号','Modbus slave ID','ModbusスレーブID','to-autogate.html'),
        	 ('轮询门状态间隔(ms)','Door status poll interval (ms)','ドア状態ポーリング間隔(ms)','to-autogate.html'),
        	 ('保持 TCP 长连接','Keep TCP connection alive','TCP長接続を維持','to-autogate.html'),
        	 ('状态寄存器等于该值=已开门','Status register equals this = opened ','状態レジスタがこの値＝開扉','to-autogate.html'),
        	 ('读门状态功能码','Read door status function code','ドア状態読取ファンクションコード','to-autogate.html'),
        	 ('读线圈','Read Coils','コイル読取','to-autogate.html'),
        	 ('读离散输入','Read Discrete Inputs','ディスクリート入力読取','to-autogate.html'),
        	 ('读保持寄存器','Read Holding Registers','保持レジスタ読取','to-autogate.html'),
        	 ('读输入寄存器','Read Input Registers','入力レジスタ読取','to-autogate.html'),
        	 ('仅开门后才向上发布门状态','Publish status only after open','開扉後のみ状態を上位へ通知','to-autogate.html'),
        	 ('状态发布持续秒数','Status publish duration (sec)','状態通知の継続秒数','to-autogate.html'),
        	 ('开门到位滤波时间窗(秒)','Open-in-position filter window (sec)','開扉到位フィルタ時間窓(秒)','to-autogate.html'),
        	 ('滤波窗口内需连续命中次数','Required consecutive hits in filter window','フィルタ窓内の連続ヒット回数','to-autogate.html'),
        	 ('写开门指令功能码','Open command function code','開扉指令ファンクションコード','to-autogate.html'),
        	 ('写单线圈','Write Single Coil','単一コイル書込','to-autogate.html'),
        	 ('写单寄存器','Write Single Register','単一レジスタ書込','to-autogate.html'),
        	 ('开门时写入的值','Value written to open','開扉時の書込値','to-autogate.html'),
        	 ('写关门指令功能码','Close command function code','閉扉指令ファンクションコード','to-autogate.html'),
        	 ('关门时写入的值','Value written to close','閉扉時の書込値','to-autogate.html'),
        	 ('开关门前复位写入值；-1=不复位','Reset value before open/close; -1=disabled','開閉前リセット値；-1=無効','to-autogate.html'),
        	 ('复位与正式写指令间隔(ms)','Interval between reset and write (ms)','リセットと正式書込の間隔(ms)','to-autogate.html'),
        	 ('网关侧自动下发关门','Gateway auto close','ゲートウェイ側で自動閉扉','to-autogate.html'),
        	 ('自动关门延迟(秒)','Auto close delay (sec)','自動閉扉遅延(秒)','to-autogate.html'),
        	 ('周期性自动复位门控点位','Periodically auto-reset door points','周期的にドア制御点を自動リセット','to-autogate.html'),
        	 ('自动复位周期(秒)','Auto reset period (sec)','自動リセット周期(秒)','to-autogate.html'),
        	 ('gatelist 门列表','gatelist Door List','gatelist ドア一覧','to-autogate.html'),
        	 ('gateno 须与地图/调度侧自动门编号一致；status_addr 读状态地址，open_addr/close_addr 写开门/关门地址（点表寄存器地址）。','gateno must match map/RCS door no; status_addr=status, open_addr/close_addr=write addresses.','gatenoは地図/RCSのドア番号と一致；status_addrは状態、open_addr/close_addrは開閉書込アドレス。','to-autogate.html'),
        	 ('添加门','Add Gate','ドアを追加','to-autogate.html'),
        	 ('预览 JSON (remark)','Preview JSON (remark)','JSONプレビュー (remark)','to-autogate.html'),
        	 ('保存','Save','保存','to-autogate.html'),
        	 ('重置表单','Reset Form','フォームをリセット','to-autogate.html'),
        	 ('取消','Cancel','キャンセル','to-autogate.html'),
        	 ('门配置','Gate Config','ドア設定','to-autogate.html'),
        	 ('删除','Delete','削除','to-autogate.html'),
        	 ('门编号，与调度/地图一致','Gate no, match RCS/map','ドア番号（RCS/地図と一致）','to-autogate.html'),
        	 ('读门状态寄存器地址','Status register address','状態レジスタアドレス','to-autogate.html'),
        	 ('写开门寄存器地址','Open register address','開扉レジスタアドレス','to-autogate.html'),
        	 ('写关门寄存器地址','Close register address','閉扉レジスタアドレス','to-autogate.html'),
        	 ('加载失败','Load failed','読み込み失敗','to-autogate.html'),
        	 ('暂无数据','No data','データなし','to-autogate.html'),
        	 ('确定删除','Confirm delete','削除しますか','to-autogate.html'),
        	 ('删除成功','Deleted','削除成功','to-autogate.html'),
        	 ('删除失败','Delete failed','削除失敗','to-autogate.html'),
        	 ('Host 不能为空','Host is required','Hostは必須です','to-autogate.html'),
        	 ('Name 不能为空','Name is required','Nameは必須です','to-autogate.html'),
        	 ('至少添加一扇门','Add at least one gate','ドアを1つ以上追加してください','to-autogate.html'),
        	 ('保存成功','Saved','保存成功','to-autogate.html'),
        	 ('保存失败','Save failed','保存失敗','to-autogate.html'),
        	 ('SQL预览','SQL Preview','SQLプレビュー','to-autogate.html'),
        	 ('关闭','Close','閉じる','to-autogate.html'),
        	 ('复制SQL','Copy SQL','SQLをコピー','to-autogate.html'),
        	 ('SQL已复制到剪贴板','SQL copied to clipboard','SQLをクリップボードにコピーしました','to-autogate.html'),
        	 ('复制失败','Copy failed','コピー失敗','to-autogate.html'),
        	 ('预览SQL失败','SQL preview failed','SQLプレビュー失敗','to-autogate.html'),
        	 ('编辑','Edit','編集','to-autogate.html');

    """.trimIndent()

    /**
     * INSERT IGNORE makes MySQL skip the row, rather than fail, when it hits a duplicate key. An
     * existing step row therefore keeps the values that sqlUpdateStep just wrote. The '-' page
     * value matches the first alternative in that update's WHERE clause.
     */
    val sqlInsertStepIgnore = """
        INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
        	 ('自动门-Modbus','Autogate-Modbus','自動ドア-Modbus','-');

    """.trimIndent()

    /**
     * The list order is the execution order in run(): update, delete, insert the page, then insert
     * the step row if absent.
     */
    override fun ddl(): List<String> = listOf(sqlUpdateStep, sqlDelPage, sqlInsertPage, sqlInsertStepIgnore)

    /**
     * Runs each statement from ddl() in turn and does not use the tables map. Each statement is
     * executed as raw SQL with no parameters.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // Iterates over a fresh list from ddl(), so any change to the order must be made there.
        for (sql in ddl()) {
            // The try is placed inside the loop, so a failing statement is logged and the next one
            // still runs. run() itself completes normally even if every statement fails.
            try {
                jdbc.execute(sql)
            } catch (t: Throwable) {
                // Throwable also catches Errors. A failure without a message is logged as "WARNING
                // null".
                runLog("WARNING ${t.message}")
            }
        }
    }

    /**
     * Wraps log() with the method name fixed to "run", so warnings from the loop are grouped under
     * that method.
     */
    private fun runLog(msg: Any?) = log("run", msg)
}
