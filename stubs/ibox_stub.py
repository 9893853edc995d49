#!/usr/bin/env python3
"""Replacement for the IO boxes (proto "ibox"/"iboxv2") that server/ibox/shensi/IBOXShensiService
posts to (IBOXApiConfig's default paths). Replies {success, message, code, result}: the service reads
success, and RequestStoreResult / IBOXRequestDeliversResult from requestStore / requestDelivers.
An IBOX has numbered cells, each empty or holding a container (an unknown iBoxCode gets --cells
empty ones). A request opens a store/deliver for a container, its confirm completes it:
  POST /api/agv/requestStore {iBoxCode, containerCode, cell, ...} -> {iBoxResult, iBoxCode,
       containerCode, containerSpec, locationCode, wait, cells}: all empty cells (none, wait=1: full)
  POST /api/agv/requestStoreBatch {iBoxCode, containerCodes: [{containerCode, cell, ...}]}:
       success when every named cell is empty and named once
  POST /api/agv/confirmStore {iBoxCode, containerCode, cell}: the container goes into that cell
  POST /api/agv/requestDeliver {iBoxCode, containerCode, ...}: success when the IBOX holds it
  POST /api/agv/requestDelivers {iBoxCode, containerCodes: [...]} -> {iBoxCode, containerCodes
       (held), errorContainerCodes (not held, taskError -10004), command, cell}
  POST /api/agv/confirmDeliver {iBoxCode, containerCode}: its cell becomes empty
  POST /api/agv/cancelTask {iBoxCode, containerCodes: "[\"A\",\"B\"]" or a list}: drops open requests
State: POST /__state {"iboxes": {"00": {"1": "C100", "2": null}}} sets whole boxes;
       GET /__state also shows "open": {containerCode: {op, iBoxCode, rgsTaskId}}.
Usage: ibox_stub.py [--port 18083] [--cells 8]   (or IBOX_STUB_PORT / IBOX_STUB_CELLS)"""
import json, os
import peer

APIS = ("requeststore", "requeststorebatch", "confirmstore", "requestdeliver", "requestdelivers",
        "confirmdeliver", "canceltask")


def ok(result=None, msg="ok"):
    return 200, {"success": True, "message": msg, "code": 0, "result": result}


def fail(msg, code=-1, result=None):
    return 200, {"success": False, "message": msg, "code": code, "result": result}


class Ibox(peer.Stub):
    name, env, port = "ibox", "IBOX", 18083

    @classmethod
    def options(cls, ap):
        ap.add_argument("--cells", type=int, default=int(os.environ.get("IBOX_STUB_CELLS", 8)))

    def __init__(self, args):
        super().__init__(args)
        self.iboxes, self.open = {}, {}

    def cells(self, code):
        return self.iboxes.setdefault(str(code), {str(i): None for i in range(1, self.args.cells + 1)})

    def cell_of(self, code, box):
        return next((c for c, b in self.cells(code).items() if b == box), None)

    def handle(self, method, path, headers, body):
        api = path.rsplit("/", 1)[-1]
        if method != "POST" or path != "/api/agv/" + api or api.lower() not in APIS:
            return super().handle(method, path, headers, body)
        return getattr(self, api.lower())(body, body["iBoxCode"])

    def requeststore(self, b, code):
        box = b["containerCode"]
        if self.cell_of(code, box):
            return fail("container %s is already in IBOX %s" % (box, code))
        free = sorted(int(c) for c, v in self.cells(code).items() if v is None)
        self.open[box] = {"op": "store", "iBoxCode": code, "rgsTaskId": b.get("rgsTaskId")}
        return ok({"iBoxResult": bool(free), "iBoxCode": code, "containerCode": box, "wait": 0 if free else 1,
                   "containerSpec": b.get("containerSpec"), "locationCode": b.get("locationCode"), "cells": free},
                  "free cells" if free else "IBOX full, wait")

    def requeststorebatch(self, b, code):
        named = [str(e.get("cell")) for e in b["containerCodes"]]
        bad = [c for c in named if self.cells(code).get(c, "?") is not None or named.count(c) > 1]
        if bad:
            return fail("cells not free: %s" % ",".join(bad))
        for e in b["containerCodes"]:
            self.open[e["containerCode"]] = {"op": "store", "iBoxCode": code, "rgsTaskId": e.get("rgsTaskId")}
        return ok()

    def confirmstore(self, b, code):
        box, cell = b["containerCode"], str(b.get("cell"))
        if self.open.get(box, {}).get("op") != "store":
            return fail("no store request for %s" % box)
        if self.cells(code).get(cell, "?") is not None:
            return fail("cell %s of IBOX %s is not free" % (cell, code))
        self.cells(code)[cell] = box
        del self.open[box]
        return ok()

    def requestdeliver(self, b, code):
        box, cell = b["containerCode"], self.cell_of(code, b["containerCode"])
        if cell is None:
            return fail("container %s is not in IBOX %s" % (box, code), -10004)
        self.open[box] = {"op": "deliver", "iBoxCode": code, "rgsTaskId": b.get("rgsTaskId")}
        return ok({"iBoxCode": code, "containerCode": box, "cell": int(cell)})

    def requestdelivers(self, b, code):
        held = [dict(e, taskError="0", message="ok") for e in b["containerCodes"]
                if self.cell_of(code, e["containerCode"]) is not None]
        errs = [dict(e, taskError="-10004", message="container not in IBOX") for e in b["containerCodes"]
                if self.cell_of(code, e["containerCode"]) is None]
        for e in held:
            self.open[e["containerCode"]] = {"op": "deliver", "iBoxCode": code, "rgsTaskId": e.get("rgsTaskId")}
        cell = self.cell_of(code, held[0]["containerCode"]) if held else None
        return ok({"iBoxCode": code, "containerCodes": held, "errorContainerCodes": errs,
                   "command": "deliver", "cell": int(cell or 0)})

    def confirmdeliver(self, b, code):
        box, cell = b["containerCode"], self.cell_of(code, b["containerCode"])
        if self.open.get(box, {}).get("op") != "deliver" or cell is None:
            return fail("no deliver request for %s" % box)
        self.cells(code)[cell] = None
        del self.open[box]
        return ok()

    def canceltask(self, b, code):
        boxes = b["containerCodes"]
        boxes = json.loads(boxes) if isinstance(boxes, str) else boxes
        gone = [x for x in boxes if self.open.pop(x, None)]
        return ok({"iBoxCode": code, "cancelled": gone})

    def get_state(self):
        return {"iboxes": self.iboxes, "open": self.open}

    def set_state(self, o):
        for code, cells in o.get("iboxes", {}).items():
            self.iboxes[str(code)] = {str(c): v for c, v in cells.items()}


if __name__ == "__main__":
    peer.main(Ibox)
