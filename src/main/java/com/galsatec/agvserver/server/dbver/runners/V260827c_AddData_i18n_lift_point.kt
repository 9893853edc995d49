/*
 * Seeds the sys_i18n translation table with Chinese, English and Japanese text for the elevator
 * point configuration page, plus one navigation label. It does this with a single multi-row insert
 * that can be run again without duplicating rows. run() first checks that sys_i18n is among the
 * known tables, then runs the insert and logs any failure to Influx instead of throwing it. ddl()
 * hands out the same statement, so callers that only want the SQL text see what run() would
 * execute.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Stateless singleton: its only field is the constant SQL string, so repeated or concurrent calls
 * to run() share nothing mutable.
 */
object V260827c_AddData_i18n_lift_point : IPatchRunner {


    /**
     * MySQL upsert: when a row clashes with an existing unique or primary key, only en and jp are
     * overwritten and page and cn stay as they were. Rerunning the patch therefore refreshes the
     * translations rather than failing or adding duplicates. Text fragments such as ' in scene '
     * keep their leading and trailing spaces because the values are stored exactly as written. The
     * final row belongs to page 'fnNavConfig' rather than the HTML page.
     */
    private val SQL = """INSERT INTO sys_i18n (page, cn, en, jp) VALUES
('lift-point-list.html', '进入页面可查看<strong>全部电梯</strong>；可按场景筛选', 'View <strong>all elevators</strong> on this page; filter by scene', 'このページで<strong>全エレベーター</strong>を表示。シーンで絞り込み可能'),
('lift-point-list.html', '同一 <code>lift_no</code> 可在多个场景各配一条（跨楼层乘梯用相同编号）', 'Same <code>lift_no</code> per scene (use same number across floors)', '同一<code>lift_no</code>を複数シーンに設定（階間移動は同じ番号）'),
('lift-point-list.html', '每条记录含该场景内的 <code>floor_no</code> / 乘梯点 / 候梯点 / 离梯点 / <code>map_id</code>', 'Each row: <code>floor_no</code>, lift/wait/exit point, <code>map_id</code> in that scene', '各レコードはシーン内の<code>floor_no</code>/乗梯点/待梯点/出梯点/<code>map_id</code>'),
('lift-point-list.html', '点位请点「选择点位」从对应场景地图框选', 'Use Select Point on the scene map', '「点選択」でシーンマップから指定してください'),
('lift-point-list.html', '未选到有效点位，请框选单个点位后确认', 'No valid point; select one point and confirm', '有効な点がありません。1点を選択して確認してください'),
('lift-point-list.html', '请选择或填写乘梯点/候梯点/离梯点', 'Select or enter lift/wait/exit point IDs', '乗梯点/待梯点/出梯点を選択または入力してください'),
('lift-point-list.html', '创建电梯编号并绑定场景点位', 'Create lift number and bind scene points', 'エレベーター番号を作成しシーン点を設定'),
('lift-point-list.html', '为已有电梯绑定新场景', 'Bind a new scene to existing lift', '既存エレベーターに新シーンを追加'),
('lift-point-list.html', '暂无电梯配置，点击「新增电梯」', 'No lift config; click Add Elevator', 'エレベーター設定なし。「エレベーター追加」をクリック'),
('lift-point-list.html', '确定删除电梯 #', 'Delete lift #', 'エレベーター #'),
('lift-point-list.html', ' 在场景 ', ' in scene ', ' をシーン '),
('lift-point-list.html', ' 的配置吗？', ' config?', ' の設定を削除しますか？'),
('lift-point-list.html', ' — 添加场景', ' — Add Scene', ' — シーン追加'),
('lift-point-list.html', '电梯点位配置', 'Elevator Point Config', 'エレベーター点設定'),
('lift-point-list.html', '← 返回运维首页', '← Back to O&M Home', '← 運用ホームへ戻る'),
('lift-point-list.html', '场景筛选', 'Scene Filter', 'シーンフィルタ'),
('lift-point-list.html', '全部场景', 'All Scenes', 'すべてのシーン'),
('lift-point-list.html', '+ 新增电梯', '+ Add Elevator', '+ エレベーター追加'),
('lift-point-list.html', '加载中...', 'Loading...', '読み込み中...'),
('lift-point-list.html', '说明：', 'Notes:', '説明：'),
('lift-point-list.html', '新增配置', 'New Config', '新規設定'),
('lift-point-list.html', '电梯编号 lift_no *', 'Lift No. lift_no *', 'エレベーター番号 lift_no *'),
('lift-point-list.html', '场景 scene_id *', 'Scene scene_id *', 'シーン scene_id *'),
('lift-point-list.html', '楼层号 floor_no *', 'Floor floor_no *', '階数 floor_no *'),
('lift-point-list.html', '地图ID map_id *', 'Map ID map_id *', 'マップID map_id *'),
('lift-point-list.html', '门方向 door', 'Door door', 'ドア方向 door'),
('lift-point-list.html', 'FRONT 前门', 'FRONT Front', 'FRONT 前ドア'),
('lift-point-list.html', 'BACK 后门', 'BACK Rear', 'BACK 後ドア'),
('lift-point-list.html', '乘梯点 lift_point_id *', 'Lift Point lift_point_id *', '乗梯点 lift_point_id *'),
('lift-point-list.html', '候梯点 wait_point_id *', 'Wait Point wait_point_id *', '待梯点 wait_point_id *'),
('lift-point-list.html', '离梯点 exit_point_id *', 'Exit Point exit_point_id *', '出梯点 exit_point_id *'),
('lift-point-list.html', '选择点位', 'Select Point', '点選択'),
('lift-point-list.html', '保存', 'Save', '保存'),
('lift-point-list.html', '取消', 'Cancel', 'キャンセル'),
('lift-point-list.html', '刷新', 'Refresh', '更新'),
('lift-point-list.html', '场景 ', 'Scene ', 'シーン '),
('lift-point-list.html', '获取场景列表失败', 'Failed to load scenes', 'シーンリスト取得失敗'),
('lift-point-list.html', '--请选择场景--', '-- Select Scene --', '--シーンを選択--'),
('lift-point-list.html', '查询失败', 'Query failed', '照会失敗'),
('lift-point-list.html', '电梯 #', 'Elevator #', 'エレベーター #'),
('lift-point-list.html', '已配置 ', 'Configured ', '設定済み '),
('lift-point-list.html', ' 个场景', ' scene(s)', ' シーン'),
('lift-point-list.html', '+ 添加场景', '+ Add Scene', '+ シーン追加'),
('lift-point-list.html', '场景名称', 'Scene Name', 'シーン名'),
('lift-point-list.html', '操作', 'Actions', '操作'),
('lift-point-list.html', '编辑', 'Edit', '編集'),
('lift-point-list.html', '删除', 'Delete', '削除'),
('lift-point-list.html', '新增电梯', 'Add Elevator', 'エレベーター追加'),
('lift-point-list.html', '编辑电梯 #', 'Edit Elevator #', 'エレベーター編集 #'),
('lift-point-list.html', '请先选择场景', 'Please select a scene first', '先にシーンを選択してください'),
('lift-point-list.html', '请填写电梯编号', 'Enter lift number', 'エレベーター番号を入力してください'),
('lift-point-list.html', '请选择场景', 'Please select a scene', 'シーンを選択してください'),
('lift-point-list.html', '保存成功', 'Saved', '保存しました'),
('lift-point-list.html', '保存失败', 'Save failed', '保存失敗'),
('lift-point-list.html', '删除成功', 'Deleted', '削除しました'),
('lift-point-list.html', '删除失败', 'Delete failed', '削除失敗'),
('lift-point-list.html', '新增成功', 'Created', '追加しました'),
('lift-point-list.html', '修改成功', 'Updated', '更新しました'),
('lift-point-list.html', '删除失败，记录不存在', 'Delete failed: not found', '削除失敗：レコードがありません'),
('lift-point-list.html', '修改失败，记录不存在', 'Update failed: not found', '更新失敗：レコードがありません'),
('lift-point-list.html', '新增失败，影响行数为0', 'Create failed: no rows affected', '追加失敗：影響行数0'),
('lift-point-list.html', '该场景下电梯编号已存在', 'Lift number already exists in this scene', 'このシーンに同じエレベーター番号が既にあります'),
('lift-point-list.html', '电梯编号和场景ID不能为空', 'Lift number and scene ID required', 'エレベーター番号とシーンIDは必須です'),
('lift-point-list.html', '电梯编号不能为空', 'Lift number required', 'エレベーター番号は必須です'),
('lift-point-list.html', '场景ID不能为空', 'Scene ID required', 'シーンIDは必須です'),
('lift-point-list.html', '乘梯点/候梯点/离梯点ID不能为空', 'Lift/wait/exit point IDs required', '乗梯点/待梯点/出梯点IDは必須です'),
('lift-point-list.html', '门方向只能是 FRONT 或 BACK', 'Door must be FRONT or BACK', 'ドア方向はFRONTまたはBACKのみ'),
('lift-point-list.html', '地图ID不能为空', 'Map ID required', 'マップIDは必須です'),
('lift-point-list.html', '操作失败: ', 'Operation failed: ', '操作失敗: '),
('fnNavConfig', '电梯点位', 'Elevator Points', 'エレベーター点設定')
ON DUPLICATE KEY UPDATE en=VALUES(en), jp=VALUES(jp);"""

    /**
     * Writes one entry to InfluxTable.root with id -1 and the object's simple class name. When no
     * message is given, the text "called" is logged.
     */
    private fun log(method: String, msg: Any = "called") {
        InfluxLogger.log(InfluxTable.root, -1L, javaClass.simpleName, method, msg)
    }

    /**
     * Returns the whole statement as a one-element list. run() does not go through this method; it
     * executes SQL directly.
     */
    override fun ddl(): List<String> {
        return listOf(SQL)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // If sys_i18n is missing, the patch does nothing beyond a log entry. This avoids a
        // guaranteed failure from inserting into a table that does not exist.
        if (!tables.containsKey("sys_i18n")) {
            runLog("return table sys_i18n not found")
            return
        }

        // runCatching catches any exception from the update, for example a constraint or syntax
        // error, so run() always returns normally. The only trace of a failure is the WARNING log
        // entry. If the exception carries no message, the log reads "WARNING null".
        runCatching {

            // The update runs as one statement, so all 70 rows go in together. The number of
            // affected rows is ignored.
            jdbc.update(SQL)
        }.onFailure {
            runLog("WARNING ${it.message}")}
    }

    /**
     * This override and the two below it only delegate to the IPatchRunner defaults and add no
     * behaviour of their own.
     */
    override fun dblist(): List<String> {
        return super.dblist()
    }

    override fun tableschema(): String {
        return super.tableschema()
    }

    /**
     * Passes the database, table and column names through to the interface default unchanged.
     */
    override fun existscolumn(jdbc: JdbcTemplate, dbname: String, tablename: String, columnname: String): Boolean {
        return super.existscolumn(jdbc, dbname, tablename, columnname)
    }

    /**
     * Tags every entry from run() with the method name "run", so its skip and failure messages can
     * be told apart in the log.
     */
    private fun runLog(msg: Any) {
        log("run",msg)
    }
}
