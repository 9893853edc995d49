/*
 * Keeps the project_boxcheck rows in memory and works out which box-code checking mode applies to
 * a scene and a cell. The afterRunThen_ steps load the rows, register the object in
 * MagicHelper.beans and start a 30-second reload timer. getCheckingMode reads whatever list the
 * last successful load published. A failed load keeps the previous list.
 */
package com.galsatec.agvserver.server.projectsetting.boxcheck

import com.galsatec.agvserver.server.constant.BoxcodeCheckingMode
import com.galsatec.agvserver.server.domain.IWoodORM
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import java.time.Duration

/**
 *    项目级别的物料校验设置
 */

object ProjectBoxcheckService : ServiceBase(){

    const val gAutoScanPrefix = "AUTO" // 自动扫描条码(木箱)的前缀

    @Volatile var items = emptyList<ProjectBoxcheckItem>()
    const val DEFAULT_CELLKEY = "default"
    val DEFAULT_CHECKING_MODE  =  BoxcodeCheckingMode.NONE.code

    fun log(method: String, msg: Any?){
        InfluxLogger.log(InfluxTable.root, 0L, this.javaClass.simpleName, method, msg)
    }

    fun afterRunThen_100_toInitSetting() {
        toReloadSetting()
    }

    fun afterRunThen_200_toRegisterBean() {
        MagicHelper.beans[ProjectBoxcheckService::class.java.simpleName] = this
    }

    fun afterRunThen_300_toStartReloadTimer() {
        val timermillis = Duration.ofSeconds(30).toMillis()
        val busyflag = Mutable(false)
        TimerService.timer(timermillis) {
            // busyflag is created once and shared by every tick of this timer.
            Helpers.launchwhenidle(busyflag, true, ::toReloadSetting)

            return@timer true
        }
    }

    fun toReloadSetting(){
        try {
            IWoodORM.instance().context().let { db ->

                val items = db.table("project_boxcheck s").
                    selectList("s.*", ProjectBoxcheckItem::class.java)

                // Swaps in the whole list with one volatile write, so readers see the old list or
                // the new one and never a mix.
                ProjectBoxcheckService.items = items
            }
        }
        catch (e: Throwable){
            logReloadSetting("WARNING $e")
        }
    }

    fun bySceneID(sceneid: Long) : List<ProjectBoxcheckItem> {
        // Read once into a local, so the filter works on one snapshot even if a reload replaces
        // items meanwhile.
        val items = ProjectBoxcheckService.items
        return items.filter { it.sceneid == sceneid }
    }

    fun getCheckingMode(sceneid: Long, cell: String?, boxCode: String?): Int {
        var modelist = bySceneID(sceneid)
        if(modelist.isEmpty()){
            return DEFAULT_CHECKING_MODE
        }

        // 如果有针对具体站点的,优先选择具体站点的
        modelist.firstOrNull { it.srckey != null && cell?.contains(it.srckey!!) == true }?.let {
            // Uses the first row, in list order, whose srckey is a substring of cell. For example,
            // srckey "A1" also matches cell "A12", and a null cell matches nothing. With the
            // combined mode, boxCode "AUTO7" keeps it, while "X7" or a null code drops to
            // BOX_CODE.
            if(it.checkflag == BoxcodeCheckingMode.BOX_CODE_AND_ERP_CODE.code){
                // 判断条码是不是以AUTO开头, 以此来决定是否校验ERP码!
                return if(boxCode?.startsWith(gAutoScanPrefix) == true){
                    BoxcodeCheckingMode.BOX_CODE_AND_ERP_CODE.code
                }
                else{
                    BoxcodeCheckingMode.BOX_CODE.code // 只校验木箱条码
                }
            }

            return it.checkflag
        }

        // 如果没有,就默认的(就是所有未单独设置物料类型的站点就用它)
        modelist.firstOrNull { DEFAULT_CELLKEY.equals(it.srckey, true) }?.let {
            // srckey is compared to "default" ignoring case. The row's checkflag is returned as
            // is, without the AUTO downgrade.
            return it.checkflag
        }

        // 如果都没有,不需要校验
        return DEFAULT_CHECKING_MODE
    }

    private fun logReloadSetting(msg: Any?) = log("toReloadSetting", msg)

    private fun logCheckingMode(msg: Any?) = log("getCheckingMode", msg)
}
