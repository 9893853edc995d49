/*
 * Seeds the sys_i18n table with Chinese, English and Japanese text for the CAD/DXF import page and
 * one entry for the navigation config, using a single multi-row insert statement. ddl() hands that
 * statement out as text. run() executes it against the database, but only when the supplied table
 * map lists sys_i18n. A failed update is logged as a warning and is not rethrown, so the runner
 * that calls run() is never stopped by this patch.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import org.springframework.jdbc.core.JdbcTemplate

/**
 * Adds the sys_i18n entries for cad-import.html and the CAD scene import nav item.
 * Existing rows keep their cn text; en and jp are updated.
 */
object V260907a_AddData_i18n_cad_import : IPatchRunner {

    /**
     * trimIndent finds no common indent here because the rows start at column zero, so it only
     * drops the blank first and last lines of the literal. Which rows count as duplicates depends
     * on the unique key defined on sys_i18n. On a duplicate, only en and jp are overwritten, so
     * running the patch again is harmless and refreshes the translations. Several values are
     * fragments with deliberate leading or trailing spaces and punctuation, such as ', points ' or
     * 'ms, parse≈'. Trimming them changes the spacing wherever the fragments are joined with other
     * text. The final row uses the page 'fnNavConfig' rather than 'cad-import.html'.
     */
    private val SQL = """
INSERT INTO sys_i18n (page, cn, en, jp) VALUES
('cad-import.html', 'CAD/DXF 场景导入', 'CAD/DXF Scene Import', 'CAD/DXF シーンインポート'),
('cad-import.html', '上传 DXF → 解析预览 → 写入空场景 → 场景设计校对', 'Upload DXF → Preview → Write empty scene → Verify in Scene Design', 'DXFアップロード → 解析プレビュー → 空シーン書込み → シーン設計で確認'),
('cad-import.html', '约定图层：库位层（块 INSERT / 十字 / 框）、路线层（LINE 中心线）。', 'Layers: location (INSERT / cross / box), path (LINE centerline).', 'レイヤ：庫位（INSERT/十字/枠）、路線（LINE中心線）。'),
('cad-import.html', '图层名须与 CAD 图层管理器完全一致（例：简易图 ', 'Layer names must match CAD Layer Manager (e.g. ', 'レイヤ名はCADと完全一致（例：'),
('cad-import.html', '；现场图库位层常为 ', '; site location layer often ', '；現場庫位レイヤはしばしば '),
('cad-import.html', '解析已成功时可直接载入桌面 ', 'If already parsed, load desktop ', '解析済みならデスクトップの '),
('cad-import.html', '，不必再传 DXF。', ' without re-uploading DXF.', ' を読込めばDXF再送不要。'),
('cad-import.html', '识别与底图', 'Recognition & base map', '認識と下図'),
('cad-import.html', '：仅处理「库位层」「路线层」（其它图层跳过）。底图为库位线框 + 路线描边（白底 PNG），与点同坐标系。', ': only location + path layers. Base map = location strokes + path (white PNG), same coords as points.', '：庫位・路線レイヤのみ。下図は庫位線+路線（白PNG）、点と同座標。'),
('cad-import.html', '导入配置', 'Import Settings', 'インポート設定'),
('cad-import.html', '图层 · 模板 · 偏移', 'Layer · Template · Offset', 'レイヤ · テンプレ · オフセット'),
('cad-import.html', '目标场景', 'Target Scene', '対象シーン'),
('cad-import.html', '库位模型', 'Location Model', '庫位モデル'),
('cad-import.html', 'DXF 文件', 'DXF File', 'DXFファイル'),
('cad-import.html', '生成模板', 'Template', '生成テンプレート'),
('cad-import.html', '料箱 2:1（一对库位共用停靠点）', 'Tote 2:1 (pair shares dock)', '箱 2:1（一対庫位で停靠点共有）'),
('cad-import.html', '侧叉 1:1（停靠=库位中心）', 'Side-fork 1:1 (dock=location center)', 'サイドフォーク 1:1（停靠=庫位中心）'),
('cad-import.html', '巷道类型', 'Aisle Type', '通路タイプ'),
('cad-import.html', '上(Y+)：横向巷道', 'Up (Y+): horizontal aisle', '上(Y+)：横通路'),
('cad-import.html', '下(Y-)：横向巷道', 'Down (Y-): horizontal aisle', '下(Y-)：横通路'),
('cad-import.html', '左(X-)：竖向巷道', 'Left (X-): vertical aisle', '左(X-)：縦通路'),
('cad-import.html', '右(X+)：竖向巷道', 'Right (X+): vertical aisle', '右(X+)：縦通路'),
('cad-import.html', '选横/竖巷道；货架朝向按巷道哪一侧自动定', 'Pick H/V aisle; shelf facing auto by side', '横/縦通路を選択。棚向きは通路側で自動'),
('cad-import.html', '上下偏移 mm', 'Vertical Offset mm', '上下オフセット mm'),
('cad-import.html', '左右偏移 mm', 'Horizontal Offset mm', '左右オフセット mm'),
('cad-import.html', '料箱：横巷 600/-327，竖巷 -327/600；侧叉出叉距默认 1280mm', 'Tote: H 600/-327, V -327/600; side-fork reach default 1280mm', '箱：横600/-327、縦-327/600；サイドフォーク伸出デフォルト1280mm'),
('cad-import.html', '单位', 'Unit', '単位'),
('cad-import.html', '按毫米', 'Millimeters', 'ミリメートル'),
('cad-import.html', '按米', 'Meters', 'メートル'),
('cad-import.html', '自动(读 DXF INSUNITS)', 'Auto (DXF INSUNITS)', '自動(DXF INSUNITS)'),
('cad-import.html', '不换算', 'Raw (no scale)', '換算なし'),
('cad-import.html', '库位层名', 'Location Layer', '庫位レイヤ名'),
('cad-import.html', '路线层名', 'Path Layer', '路線レイヤ名'),
('cad-import.html', '从 CAD 属性复制，如 _1-1_02中細', 'Copy from CAD, e.g. _1-1_02中細', 'CAD属性からコピー、例 _1-1_02中細'),
('cad-import.html', '如 1 或 AGV_PATH', 'e.g. 1 or AGV_PATH', '例 1 または AGV_PATH'),
('cad-import.html', '已有预览 JSON', 'Existing Preview JSON', '既存プレビュー JSON'),
('cad-import.html', '强制写入（清空该场景已有点/路/库位）', 'Force write (clear scene points/paths/locations)', '強制書込み（シーンの点/路/庫位をクリア）'),
('cad-import.html', '仅更新底图与原点（不改点/路/库位）', 'Base map & origin only (keep points/paths/locations)', '下図と原点のみ更新（点/路/庫位は変更しない）'),
('cad-import.html', '1. 解析预览', '1. Parse Preview', '1. 解析プレビュー'),
('cad-import.html', '1b. 载入已有 JSON', '1b. Load Existing JSON', '1b. 既存JSON読込'),
('cad-import.html', '2. 确认写入场景', '2. Commit to Scene', '2. シーンへ書込み'),
('cad-import.html', '预览结果', 'Preview Result', 'プレビュー結果'),
('cad-import.html', '摘要 · 警告 · 消息', 'Summary · Warnings · Messages', '要約 · 警告 · メッセージ'),
('cad-import.html', '预览摘要', 'Preview Summary', 'プレビュー要約'),
('cad-import.html', '尚未预览', 'Not previewed yet', '未プレビュー'),
('cad-import.html', '警告', 'Warnings', '警告'),
('cad-import.html', '消息', 'Messages', 'メッセージ'),
('cad-import.html', '已选 ', 'Selected ', '選択済み '),
('cad-import.html', '，大文件上传可能需数十秒）', ', large files may take tens of seconds)', '、大容量は数十秒かかる場合あり）'),
('cad-import.html', '上传 DXF 中 ', 'Uploading DXF ', 'DXFアップロード中 '),
('cad-import.html', '上传 DXF 中…', 'Uploading DXF…', 'DXFアップロード中…'),
('cad-import.html', '上传完成，服务器正在解析（读 DXF + 生成点路库位 + 底图 PNG）…', 'Upload done; server parsing (DXF + points/paths/locations + PNG)…', 'アップロード完了。サーバー解析中（DXF+点路庫位+PNG）…'),
('cad-import.html', '网络错误', 'Network error', 'ネットワークエラー'),
('cad-import.html', '预览失败', 'Preview failed', 'プレビュー失敗'),
('cad-import.html', '无', 'None', 'なし'),
('cad-import.html', '；上传落盘约 ', '; upload≈', '；アップロード≈'),
('cad-import.html', 'ms，解析约 ', 'ms, parse≈', 'ms、解析≈'),
('cad-import.html', '预览成功：库位 ', 'Preview OK: locations ', 'プレビュー成功：庫位 '),
('cad-import.html', '，点 ', ', points ', '、点 '),
('cad-import.html', '，路 ', ', paths ', '、路 '),
('cad-import.html', '。确认无误后点击写入。', '. Confirm then commit.', '。問題なければ書込みをクリック。'),
('cad-import.html', '请先选择桌面上的 out-*.json', 'Select desktop out-*.json first', '先にデスクトップの out-*.json を選択'),
('cad-import.html', 'JSON 读取失败: ', 'JSON read failed: ', 'JSON読込失敗: '),
('cad-import.html', '请先选择 DXF 文件', 'Select a DXF file first', '先にDXFファイルを選択'),
('cad-import.html', '准备上传 ', 'Preparing upload ', 'アップロード準備 '),
('cad-import.html', '请求异常: ', 'Request error: ', 'リクエスト異常: '),
('cad-import.html', '请先预览', 'Preview first', '先にプレビュー'),
('cad-import.html', '请选择场景和库位模型', 'Select scene and location model', 'シーンと庫位モデルを選択'),
('cad-import.html', '将清空场景 ', 'Will clear scene ', 'シーン '),
('cad-import.html', ' 已有点/路/库位，确定继续？', ' points/paths/locations. Continue?', ' の点/路/庫位をクリアします。続行しますか？'),
('cad-import.html', '写入中…', 'Writing…', '書込み中…'),
('cad-import.html', '写入失败', 'Write failed', '書込み失敗'),
('cad-import.html', '写入成功', 'Write succeeded', '書込み成功'),
('cad-import.html', '。请打开场景设计校对场景 ', '. Open Scene Design to verify scene ', '。シーン設計でシーンを確認してください '),
('fnNavConfig', 'CAD场景导入', 'CAD Scene Import', 'CADシーンインポート')
ON DUPLICATE KEY UPDATE en=VALUES(en), jp=VALUES(jp);
""".trimIndent()

    /**
     * Every log line from this object goes to InfluxTable.root with -1L and the object's simple
     * class name. The default message "called" applies when only a method name is passed.
     */
    private fun log(method: String, msg: Any? = "called")
        = InfluxLogger.log(InfluxTable.root, -1L, this::class.java.simpleName, method, msg)

    /**
     * This returns the same single statement that run() executes, wrapped in a one-element list. A
     * caller that uses this text does not get run()'s check for the sys_i18n table.
     */
    override fun ddl(): List<String> = listOf(SQL)

    /**
     * The table check comes first, so a database without sys_i18n gets one log entry and no
     * update. Otherwise jdbc.update runs the whole insert as a single statement. runCatching
     * catches any Throwable from it, and only the message is logged, prefixed with "WARNING". If
     * the message is null, the log reads "WARNING null", and the failure is not passed on to the
     * caller.
     */
    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        // This is a local shorthand that fixes the method name "run" for both log calls below.
        fun _log(msg: Any?) = log("run", msg)
        // The lookup uses the exact, case-sensitive key "sys_i18n". A map that holds the table
        // under a different casing makes the patch skip silently, apart from this log line.
        if (!tables.containsKey("sys_i18n")) { _log("return table sys_i18n not found"); return }
        // The return value of update, the number of affected rows, is discarded. Success is
        // therefore not logged, and only failures leave a trace.
        runCatching { jdbc.update(SQL) }.onFailure { _log("WARNING " + it.message) }
    }
}
