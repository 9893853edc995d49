#!/usr/bin/env python3
"""Replacement for the WMS that two scene rules ask over HTTP: the dual-depth check (rule74: its
`wmsapi` and `relocateapi` on the les_server_info row named by `wmsname`) and the scan-ERP-code
allocation (rule98: its wmsHost, wmsPort and wmsUrl). It keeps which container each location holds.
  POST /outer-box {"LocationCode": inner}  -> {"Success", "Result": {"HasContainer", "LocationCode":
        the outer location, "ContainerCode"}}; a location without an outer one is not a success
  POST /relocate {"ContainerCode", "FromLocationCode", "ToLocationCode"} -> moves the container,
        {"Success": true}; a container not at FromLocationCode is not a success
  POST /alloc-location {"boxCode", "erpCode", ...} -> the first free location holds the box from now,
        {"success": true, "locationCode"}; none free: {"success": false, "message"}
State: GET/POST /__state {"cells": {location: container or null}, "outer": {inner: outer location}}
Usage: wms_stub.py [--port 18266]   (or WMS_STUB_PORT)"""
import peer


class Wms(peer.Stub):
    name, env, port = "wms", "WMS", 18266

    def __init__(self, args):
        super().__init__(args)
        self.cells, self.outer = {}, {}

    def handle(self, method, path, headers, b):
        if method != "POST" or not isinstance(b, dict):
            return super().handle(method, path, headers, b)
        if path == "/outer-box":
            outer = self.outer.get(b["LocationCode"])
            if outer is None:
                return 200, {"Success": False, "Message": "no outer location of " + b["LocationCode"]}
            box = self.cells.get(outer)
            return 200, {"Success": True, "Result": {"HasContainer": box is not None, "LocationCode": outer, "ContainerCode": box}}
        if path == "/relocate":
            if self.cells.get(b["FromLocationCode"]) != b["ContainerCode"]:
                return 200, {"Success": False, "Message": "%s is not at %s" % (b["ContainerCode"], b["FromLocationCode"])}
            self.cells[b["FromLocationCode"]], self.cells[b["ToLocationCode"]] = None, b["ContainerCode"]
            return 200, {"Success": True}
        if path == "/alloc-location":
            free = next((c for c, box in self.cells.items() if box is None), None)
            if free is None:
                return 200, {"success": False, "message": "no free location"}
            self.cells[free] = b["boxCode"]
            return 200, {"success": True, "locationCode": free}
        return super().handle(method, path, headers, b)

    def get_state(self):
        return {"cells": self.cells, "outer": self.outer}

    def set_state(self, o):
        self.cells, self.outer = o.get("cells", self.cells), o.get("outer", self.outer)


if __name__ == "__main__":
    peer.main(Wms)
