#!/usr/bin/env python3
"""Replacement for the partner server that a controlled zone (rule115,
controlled_zone/Rule115ControlledZoneService) asks before a robot enters or leaves it: it lets one
robot at a time into a zone.
  POST <enterapi or leaveapi> {robotId, zoneId, action}  "enter" grants the zone when it is free or
        already held by that robot (which then holds it) and denies it otherwise; "leave" frees a
        zone the robot holds and is granted. Answers {success: true, result: {zoneId, status}}.
State: GET /__state {"zones": {zoneId: robotId}};  POST /__state {"zones": {...}} sets who holds
       which zone (a zone held by another robot denies entering).
Usage: zone_partner_stub.py [--port 18261]   (or ZONE_PARTNER_STUB_PORT)"""
import peer


class ZonePartner(peer.Stub):
    name, env, port = "zone-partner", "ZONE_PARTNER", 18261

    def __init__(self, args):
        super().__init__(args)
        self.zones = {}

    def handle(self, method, path, headers, body):
        if method != "POST":
            return super().handle(method, path, headers, body)
        robot, zone, action = body["robotId"], str(body["zoneId"]), body["action"]
        holder = self.zones.get(zone)
        if action == "enter":
            status = "granted" if holder in (None, robot) else "denied"
            if status == "granted":
                self.zones[zone] = robot
        elif action == "leave":
            status = "granted"
            if holder == robot:
                del self.zones[zone]
        else:
            return 400, {"success": False, "message": "unknown action %r" % action}
        return 200, {"success": True, "result": {"zoneId": zone, "status": status}}

    def get_state(self):
        return {"zones": self.zones}

    def set_state(self, o):
        self.zones = o.get("zones", self.zones)


if __name__ == "__main__":
    peer.main(ZonePartner)
