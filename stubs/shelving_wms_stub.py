#!/usr/bin/env python3
"""Replacement for the WMS of mobile shelving that rule73 (mobileshelving/Rule73MobileShelvingService)
asks to open a road (the aisle between mobile shelves) before a robot drives in, and to close it
after. Its shelves move as one bank: one road is open at a time.
  GET <wmsapi>?robotid&road&action  "enter" opens the road for the robot unless another road is
        open, "leave" closes it; answers {success: true, result: {road, status: opened|closed}}
  POST (or GET) <closeshelfapi> road, regionId  closes the road; answers {success: true, message}
A POST's values come as a JSON object, a url-encoded form or multipart/form-data (what a Spring
RestTemplate sends for a map with numbers).
Every request needs an APPCODE header (else 401 success=false).
State: GET /__state {"open": {road: robotid}};  POST /__state {"open": {...}} sets the open road.
Usage: shelving_wms_stub.py [--port 18262]   (or SHELVING_WMS_STUB_PORT)"""
import email
from urllib.parse import parse_qs
import peer


def form(headers, body):
    if isinstance(body, dict):
        return body
    ctype = headers.get("content-type", "")
    if ctype.startswith("multipart/"):
        parts = email.message_from_string("Content-Type: %s\r\n\r\n%s" % (ctype, body)).get_payload()
        return {p.get_param("name", header="content-disposition"): p.get_payload().strip() for p in parts}
    return {k: v[-1] for k, v in parse_qs(body or "").items()}


class ShelvingWms(peer.Stub):
    name, env, port = "shelving-wms", "SHELVING_WMS", 18262

    def __init__(self, args):
        super().__init__(args)
        self.open = {}

    def handle(self, method, path, headers, body):
        if not headers.get("appcode"):
            return 401, {"success": False, "message": "APPCODE missing"}
        values = form(headers, body) if method == "POST" else self.query
        road, action = str(values["road"]), values.get("action")
        if action == "enter" and not (set(self.open) - {road}):
            self.open[road] = values["robotid"]
        elif action in ("leave", None):
            self.open.pop(road, None)
        elif action != "enter":
            return 400, {"success": False, "message": "unknown action %r" % action}
        if action is None:
            return 200, {"success": True, "message": "road %s (region %s) closed" % (road, values.get("regionId"))}
        return 200, {"success": True, "result": {"road": int(road), "status": "opened" if road in self.open else "closed"}}

    def get_state(self):
        return {"open": self.open}

    def set_state(self, o):
        self.open = o.get("open", self.open)


if __name__ == "__main__":
    peer.main(ShelvingWms)
