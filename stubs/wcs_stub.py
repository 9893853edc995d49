#!/usr/bin/env python3
"""Replacement for a WCS that the pipeline asks before and tells after taking or putting a box
(server/pipeline/wcs: WcsGate builds the request, HttpWcsClient posts it; config `wcs.<alias>.host`,
`.port`, `.appcode`, `.api-prefix` (default /wcs/api/agv)).
Body {cell, box, wmsTaskId, emptyFlag, robotId}; reply {success, code, message} (HttpWcsClient.parse:
allowed = success). The WCS knows which box each of its cells holds (given by a test):
  POST <prefix>/request-taking-box   allowed when the cell holds that box
  POST <prefix>/confirm-taking-box   after an allowed taking request: the cell becomes empty
  POST <prefix>/request-putting-box  allowed when the cell is empty
  POST <prefix>/confirm-putting-box  after an allowed putting request: the cell holds the box
  Refused: code 404 unknown cell, 409 cell not in that state, 412 confirm without request.
  With --appcode, a request without that APPCODE header gets HTTP 401 {success: false, code: 401}.
State: POST /__state {"cells": {"ST-01": "BOX1", "ST-02": null}} (merged);
       GET /__state also shows "granted": {"taking|putting cell": {box, wmsTaskId, robotId}}.
Usage: wcs_stub.py [--port 18085] [--prefix P] [--appcode X]  (or WCS_STUB_PORT/_PREFIX/_APPCODE)"""
import os
import peer


def answer(ok, code, msg, status=200):
    return status, {"success": ok, "code": code, "message": msg}


class Wcs(peer.Stub):
    name, env, port = "wcs", "WCS", 18085

    @classmethod
    def options(cls, ap):
        ap.add_argument("--prefix", default=os.environ.get("WCS_STUB_PREFIX", "/wcs/api/agv"))
        ap.add_argument("--appcode", default=os.environ.get("WCS_STUB_APPCODE"))

    def __init__(self, args):
        super().__init__(args)
        self.cells, self.granted = {}, {}

    def handle(self, method, path, headers, body):
        prefix = "/" + self.args.prefix.strip("/") if self.args.prefix.strip("/") else ""
        op = path[len(prefix) + 1:] if path.startswith(prefix + "/") else ""
        if method != "POST" or op not in ("request-taking-box", "confirm-taking-box",
                                          "request-putting-box", "confirm-putting-box"):
            return super().handle(method, path, headers, body)
        if self.args.appcode and headers.get("appcode") != self.args.appcode:
            return answer(False, 401, "bad APPCODE", 401)
        step, kind = op.split("-")[:2]
        cell, box = body.get("cell"), body.get("box")
        if cell not in self.cells:
            return answer(False, 404, "unknown cell %s" % cell)
        key, want = kind + " " + cell, box if kind == "taking" else None
        if step == "request":
            if self.cells[cell] != want or want is None and kind == "taking":
                return answer(False, 409, "cell %s holds %s" % (cell, self.cells[cell]))
            self.granted[key] = {k: body.get(k) for k in ("box", "wmsTaskId", "robotId")}
            return answer(True, 0, "%s allowed at %s" % (kind, cell))
        if self.granted.get(key, {}).get("box") != box:
            return answer(False, 412, "no allowed %s request for %s at %s" % (kind, box, cell))
        del self.granted[key]
        self.cells[cell] = None if kind == "taking" else box
        return answer(True, 0, "%s confirmed at %s" % (kind, cell))

    def get_state(self):
        return {"cells": self.cells, "granted": self.granted}

    def set_state(self, o):
        self.cells.update(o.get("cells", {}))


if __name__ == "__main__":
    peer.main(Wcs)
