/*
 * Seeds agv_error_code with a fixed set of error rows, each giving code, type, level, name, item
 * and sender. Unlike the column patches, run checks nothing and executes on every call.
 */
package com.galsatec.agvserver.server.dbver.runners

import com.galsatec.agvserver.server.dbver.IPatchRunner
import com.galsatec.agvserver.server.dbver.TableInfo
import org.springframework.jdbc.core.JdbcTemplate

object V221122a_AddData_AgvErrorCode : IPatchRunner {
    /**
     * Each error_code joins type, level and item; for example, 44211 is type 44, level 2, item
     * '11'. insert ignore skips rows whose key already exists, so existing rows stay as they are.
     */
    private val SQL_addrows = """
insert ignore INTO agv_error_code (error_code,type_code,level_code,error_name,item_code,sender) VALUES
(44211,44,2,'车体不在空闲或工作状态','11','AGV'),
(44312,44,3,'上部机构运动超时','12','AGV'),
(21101,21,1,'遥控器介入','01','AGV'),
(21102,21,1,'急停拍下','02','AGV'),
(21103,21,1,'安全触边触发','03','AGV'),
(21104,21,1,'节点异常','04','AGV'),
(21105,21,1,'与RCS连接异常','05','AGV'),
(21106,21,1,'imu异常','06','AGV'),
(21107,21,1,'电机驱动器异常','07','AGV'),
(21108,21,1,'抱叉机构异常','08','AGV'),
(21109,21,1,'举升机构异常','09','AGV'),
(21110,21,1,'旋转机构异常','10','AGV'),
(21111,21,1,'举升插销异常','11','AGV'),
(21112,21,1,'未对准地码','12','AGV'),
(21113,21,1,'钥匙锁禁用状态','13','AGV'),
(21114,21,1,'钥匙锁手动状态','14','AGV'),
(21115,21,1,'钥匙锁自动状态','15','AGV'),
(21116,21,1,'车体正在关机','16','AGV'),
(21117,21,1,'电量满，自动停止','17','AGV'),
(90301,90,3,'库位无效','01','RCS'),
(90302,90,3,'RGS通信异常','02','RGS'),
(90303,90,3,'IBOX通信异常','03','IBOX');
    """.trim()
    override fun ddl(): List<String> {
        return listOf(SQL_addrows)
    }

    override fun run(jdbc: JdbcTemplate, tables: Map<String, TableInfo>) {
        jdbc.update(SQL_addrows)
    }
}
