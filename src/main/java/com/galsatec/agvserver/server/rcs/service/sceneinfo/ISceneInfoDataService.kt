/*
 * Declares how scene data is read: listchanges finds scenes changed since a time, then load
 * fetches each one's full model.
 */
package com.galsatec.agvserver.server.rcs.service.sceneinfo

import com.galsatec.agvserver.server.domain.MapScene
import com.galsatec.agvserver.server.magic.MagicHelper
import com.galsatec.agvserver.server.rcs.model.SceneModel

// 场景信息数据服务
interface ISceneInfoDataService {

    // 加载一个场景
    // 内有包含大量数据
    fun load(sceneid: Long): SceneModel?

    // 列出发生变更的场景
    // since - 更新时间下限，为空时列出全部场景
    // 调用此方法之后，后续应该调用load来获取场景数据
    fun listchanges(since: String?): List<MapScene>

    companion object {

        // Fetches the implementation from MagicHelper.springcontext, so it works only once that
        // context is set.
        fun instance(): ISceneInfoDataService {
            val bean = MagicHelper.springcontext.getBean(ISceneInfoDataService::class.java)
            require(bean != null)
            return bean
        }
    }
}
