#!/usr/bin/env python3
"""Replacement for the Modbus-over-HTTP gateway of server/pipeline/modbus (HttpModbusIO; the program
finds it through -Dmodbus.api.base or MODBUS_API_BASE, default http://localhost:9090/api/v1/modbus).
It keeps the coils and registers of every device (host, port, unitId) written through it; a device
starts with all of them 0, as after power-on.
  POST <base>/read  {host, port, unitId, functionCode 1|2|3|4, address, quantity}
       -> {"success": true, "raw": [...], "value": raw[0]}
  POST <base>/write {host, port, unitId, functionCode 5|6|15|16, address, values: [...]} -> {"success": true}
  A bad function code, address or quantity gets HTTP 400 {"success": false, "error": ...}
  (the writer looks only at the HTTP status, parseRead at success/error).
Tables: fc 1/5/15 coils, 2 discrete inputs, 3/6/16 holding registers, 4 input registers.
State: POST /__state {"devices": {"10.0.0.5:502/1": {"holding": {"100": 7}, "coils": {"0": 1},
       "input": {...}, "discrete": {...}}}} sets values (merged); GET /__state shows all.
Usage: modbus_stub.py [--port 9090] [--base /api/v1/modbus]  (or MODBUS_STUB_PORT / MODBUS_STUB_BASE)"""
import os
import peer

READ = {1: ("coils", 2000), 2: ("discrete", 2000), 3: ("holding", 125), 4: ("input", 125)}
WRITE = {5: "coils", 15: "coils", 6: "holding", 16: "holding"}


def bad(msg):
    return 400, {"success": False, "error": msg}


class Modbus(peer.Stub):
    name, env, port = "modbus", "MODBUS", 9090

    @classmethod
    def options(cls, ap):
        ap.add_argument("--base", default=os.environ.get("MODBUS_STUB_BASE", "/api/v1/modbus"))

    def __init__(self, args):
        super().__init__(args)
        self.devices = {}

    def device(self, b):
        key = "%s:%d/%d" % (b["host"], int(b["port"]), int(b["unitId"]))
        return self.devices.setdefault(key, {"coils": {}, "discrete": {}, "holding": {}, "input": {}})

    def handle(self, method, path, headers, body):
        base, fc, addr = self.args.base.rstrip("/"), body and body.get("functionCode"), body and body.get("address")
        if method == "POST" and path == base + "/read":
            if fc not in READ:
                return bad("illegal function %r" % fc)
            table, most = READ[fc]
            n = body.get("quantity")
            if not isinstance(n, int) or not 1 <= n <= most or not isinstance(addr, int) or not 0 <= addr <= 65536 - n:
                return bad("illegal data address/quantity %r/%r" % (addr, n))
            raw = [self.device(body)[table].get(str(a), 0) for a in range(addr, addr + n)]
            return 200, {"success": True, "raw": raw, "value": raw[0]}
        if method == "POST" and path == base + "/write":
            values = body.get("values") or []
            if fc not in WRITE:
                return bad("illegal function %r" % fc)
            if not values or (fc in (5, 6) and len(values) != 1) or not isinstance(addr, int) \
                    or not 0 <= addr <= 65536 - len(values):
                return bad("illegal data address/values %r/%r" % (addr, values))
            table = self.device(body)[WRITE[fc]]
            for i, v in enumerate(values):
                table[str(addr + i)] = (1 if v else 0) if WRITE[fc] == "coils" else int(v) & 0xFFFF
            return 200, {"success": True}
        return super().handle(method, path, headers, body)

    def get_state(self):
        return {"devices": self.devices}

    def set_state(self, o):
        for key, tables in o.get("devices", {}).items():                # key as device() makes it
            dev = self.devices.setdefault(key, {"coils": {}, "discrete": {}, "holding": {}, "input": {}})
            for table, values in tables.items():
                dev[table].update({str(a): v for a, v in values.items()})


if __name__ == "__main__":
    peer.main(Modbus)
