/*
 * Writes pick and ship records into cell_io_state inside one DbTran, updating the row matching
 * each cellid or inserting one.
 */
package com.galsatec.agvserver.server.celliostate

import com.galsatec.agvserver.server.domain.IWoodORM
import org.noear.wood.DbTran

object CellIOStateService {
    fun batchSaveCellIOState(takenlist: List<CellIOStateEntity>, puttedlist: List<CellIOStateEntity>){
        val tran = DbTran()
        tran.execute {
            val jdbc = IWoodORM.instance().context()
            val tablename = "cell_io_state"
            // Taken entries set only picker fields and putted entries only shipper fields, so a
            // pick and a ship for one cell share a row; putted entries run second, so their
            // sceneid wins.
            for (e in takenlist){
                jdbc.table(tablename)
                    .set("cellid", e.cellid)
                    .set("sceneid", e.sceneid)
                    .set("pickerid", e.pickerid)
                    .set("picktime", e.picktime)
                    .upsertBy("cellid")
            }
            for (e in puttedlist){
                jdbc.table(tablename)
                    .set("cellid", e.cellid)
                    .set("sceneid", e.sceneid)
                    .set("shipperid", e.shipperid)
                    .set("shiptime", e.shiptime)
                    .upsertBy("cellid")
            }
        }
    }
}
