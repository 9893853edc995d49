package com.galsatec.agvserver.server.projectsetting.boxcheck

/**
 *   项目物料校验的配置
 */
data class ProjectBoxcheckItem (
    var itemid: Long  = 0L  ,
    var sceneid   : Long  = 0L  , // 场景ID
    var srckey   : String?  = null, // 来源定义
    var checkflag : Int     = 0       // 校验方式
)
