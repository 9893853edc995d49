/*
 * Seeds the sys_i18n table with Chinese, English and Japanese label rows for the error-code.html
 * page, packaged as a patch runner. ddl() exposes a single INSERT IGNORE statement, and run()
 * executes exactly that list, but only when the supplied table map contains sys_i18n. Any failure
 * of the statement is caught and logged as a warning instead of being thrown, so the caller never
 * sees an exception from this runner. Because the statement uses INSERT IGNORE, MySQL skips rows
 * that collide with a unique key rather than aborting the whole insert.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Stateless singleton whose only members are the logging helper and one constant SQL string, so
 * calling run() again simply re-issues the same statement.
 */
object V260730b_AddData_i18n_error_code : IPatchRunner  {
    /**
     * Tags every log entry with this object's simple class name and the calling method name; the
     * message defaults to "called" when none is given.
     */
    private fun log(method: String, msg: Any? = "called") = InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * Column order in each tuple is cn, en, jp, page, and every row targets error-code.html.
     * Fragments such as '共 ' and ' 条' keep their edge spaces, so they are distinct from any
     * trimmed text. trimIndent only strips the shared leading indentation; the trailing semicolon
     * stays in the executed text.
     */
    private val SQL_INSERT = """
        INSERT IGNORE INTO sys_i18n (cn,en,jp,page) VALUES
         ('返回运维主页','Back to Ops Home','運用ホームへ戻る','error-code.html'),
         ('错误码维护','Error Code Maintenance','エラーコード管理','error-code.html'),
         ('维护 agv_error_code 表，支持单条添加与批量粘贴 INSERT 语句执行','Maintain agv_error_code: single add or paste INSERT SQL','agv_error_code を管理。単件追加または INSERT 文の貼付実行','error-code.html'),
         ('单条添加','Add Single','単件追加','error-code.html'),
         ('错误码 error_code','Error code error_code','エラーコード error_code','error-code.html'),
         ('严重程度 level_code','Severity level_code','重要度 level_code','error-code.html'),
         ('请选择','Please select','選択してください','error-code.html'),
         ('故障名称 error_name','Fault name error_name','故障名 error_name','error-code.html'),
         ('添加','Add','追加','error-code.html'),
         ('type_code、item_code 由 error_code 自动截取（前两位为 type，后两位为 item，如 90313 → 90/13）。sender 固定为 AGV。','type_code/item_code are derived from error_code (first 2=type, last 2=item, e.g. 90313→90/13). sender is always AGV.','type_code・item_code は error_code から自動抽出（先頭2桁=type、末尾2桁=item、例 90313→90/13）。sender は AGV 固定。','error-code.html'),
         ('批量执行 INSERT 语句','Batch Execute INSERT','INSERT 文を一括実行','error-code.html'),
         ('粘贴完整 SQL（支持多条 INSERT / INSERT IGNORE，仅允许 agv_error_code 表）','Paste full SQL (multi INSERT/INSERT IGNORE; agv_error_code only)','完全な SQL を貼付（複数 INSERT/INSERT IGNORE、agv_error_code のみ）','error-code.html'),
         ('执行 SQL','Execute SQL','SQL 実行','error-code.html'),
         ('清空','Clear','クリア','error-code.html'),
         ('可从数据库工具复制 INSERT 语句粘贴到此处，现场人员无需直连数据库。仅允许 INSERT 语句，禁止 UPDATE / DELETE / DROP 等操作。','Paste INSERT from DB tools; no direct DB access needed. INSERT only; UPDATE/DELETE/DROP forbidden.','DB ツールから INSERT を貼付可。現場は DB 直結不要。INSERT のみ、UPDATE/DELETE/DROP 禁止。','error-code.html'),
         ('已维护错误码','Maintained Error Codes','登録済みエラーコード','error-code.html'),
         ('搜索错误码或名称...','Search code or name...','コードまたは名称を検索...','error-code.html'),
         ('搜索','Search','検索','error-code.html'),
         ('刷新','Refresh','更新','error-code.html'),
         ('错误码','Error Code','エラーコード','error-code.html'),
         ('类型','Type','タイプ','error-code.html'),
         ('严重程度','Severity','重要度','error-code.html'),
         ('名称','Name','名称','error-code.html'),
         ('操作','Actions','操作','error-code.html'),
         ('加载中...','Loading...','読み込み中...','error-code.html'),
         ('共 0 条','Total 0','全 0 件','error-code.html'),
         ('最多显示 500 条，请用关键词缩小范围','Max 500 rows; narrow with keyword','最大500件。キーワードで絞り込み','error-code.html'),
         ('编辑错误码','Edit Error Code','エラーコード編集','error-code.html'),
         ('类型 type_code','Type type_code','タイプ type_code','error-code.html'),
         ('序号 item_code','Seq item_code','番号 item_code','error-code.html'),
         ('取消','Cancel','キャンセル','error-code.html'),
         ('保存','Save','保存','error-code.html'),
         ('编辑','Edit','編集','error-code.html'),
         ('暂无数据','No data','データなし','error-code.html'),
         ('加载失败','Load failed','読み込み失敗','error-code.html'),
         ('故障名称不能为空','Fault name is required','故障名は必須です','error-code.html'),
         ('更新成功','Updated','更新成功','error-code.html'),
         ('更新失败','Update failed','更新失敗','error-code.html'),
         ('添加成功','Added','追加成功','error-code.html'),
         ('添加失败','Add failed','追加失敗','error-code.html'),
         ('请求失败: ','Request failed: ','リクエスト失敗: ','error-code.html'),
         ('请先粘贴 SQL 语句','Paste SQL first','先に SQL を貼り付けてください','error-code.html'),
         ('确认执行 SQL？已存在的错误码将被跳过（INSERT IGNORE）或更新（INSERT ... ON DUPLICATE KEY UPDATE）。','Confirm SQL? Existing codes skipped (INSERT IGNORE) or updated (ON DUPLICATE KEY UPDATE).','SQL を実行しますか？既存コードはスキップ（INSERT IGNORE）または更新（ON DUPLICATE KEY UPDATE）。','error-code.html'),
         ('执行成功','Executed','実行成功','error-code.html'),
         ('执行失败','Execute failed','実行失敗','error-code.html'),
         ('共 ','Total ','全 ','error-code.html'),
         (' 条',' items',' 件','error-code.html'),
         ('如 90313','e.g. 90313','例 90313','error-code.html'),
         ('如 急停拍下','e.g. E-stop pressed','例 非常停止','error-code.html');
    """.trimIndent()

    /**
     * Returns the same one-element list that run() iterates, so the statement reported as this
     * patch's DDL is exactly what gets executed.
     */
    override fun ddl(): List<String> = listOf(SQL_INSERT)

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // The lookup is an exact, case-sensitive key match on "sys_i18n"; a differently cased key
        // in the map counts as missing.
        if (!tables.containsKey("sys_i18n")) {
            log("run", "return table sys_i18n not found");  return
        }
        // runCatching captures any Throwable from execute and logs its message prefixed with
        // WARNING, and run() still returns normally.
        ddl().forEach { sql -> runCatching { jdbc.execute(sql) }.onFailure { log("run", "WARNING ${it.message}") } }
    }
}
