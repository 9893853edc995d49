#!/usr/bin/env python3
"""Plain stand-in for the outside planning server that rule103 asks (server/outerplanner:
Rule103OuterPlannerService; map_rules row ruleno 'rule103', content {host, port, apis: [{key, url}]},
default urls under /api/v1). It plans nothing itself: it sends each robot from the scene point
nearest its position straight to its goal point and lets the program fill the gap.
  POST <prefix>/plan         {sceneId, agentId, agents: [{agentId, position, goal}], denialAreaList}
                             -> {code 0, result {action MOVE, waypoint, targetHeading}, stops [],
                             pointList [nearest point id, goal point id]}; action WAIT (no pointList)
                             while the goal lies in a rectangle of denialAreaList; code 404 when the
                             scene has no points or the agent is not in the request.
  POST <prefix>/detect       -> {code 0, stops []}
  POST <prefix>/cancel       -> {code 0, success true}
  POST <prefix>/parkable     (parking_point, denial_area_list) and
  POST <prefix>/parkable/v2  (parkingPoint, denialAreaList)
                             -> {code 0, parkable: false when the point lies in a denied rectangle}
State: POST /__state {"scenes": {"25": {"250001": [x, y], ...}}} (merged per scene).
Usage: outer_planner_stub.py [--port 18251] [--prefix /api/v1]  (or OUTER_PLANNER_STUB_PORT/_PREFIX)"""
import os, time
import peer


def denied(p, areas):
    return any(min(r["x0"], r["x1"]) <= p["x"] <= max(r["x0"], r["x1"]) and
               min(r["y0"], r["y1"]) <= p["y"] <= max(r["y0"], r["y1"])
               for a in areas or [] for r in a.get("rects") or [])


class OuterPlanner(peer.Stub):
    name, env, port = "outer planner", "OUTER_PLANNER", 18251

    @classmethod
    def options(cls, ap):
        ap.add_argument("--prefix", default=os.environ.get("OUTER_PLANNER_STUB_PREFIX", "/api/v1"))

    def __init__(self, args):
        super().__init__(args)
        self.scenes = {}

    def handle(self, method, path, headers, body):
        op = path[len(self.args.prefix.rstrip("/")):]
        agent = body.get("agentId", body.get("agent_id", 0)) if isinstance(body, dict) else 0
        reply = {"code": 0, "message": "ok", "timestamp": int(time.time() * 1000), "agentId": agent}
        if method != "POST" or op not in ("/plan", "/detect", "/cancel", "/parkable", "/parkable/v2"):
            return super().handle(method, path, headers, body)
        if op == "/detect":
            return 200, dict(reply, stops=[])
        if op == "/cancel":
            return 200, dict(reply, success=True)
        if op.startswith("/parkable"):
            point = body.get("parkingPoint") or body.get("parking_point")
            return 200, dict(reply, parkable=not denied(point, body.get("denialAreaList") or body.get("denial_area_list")))
        points = self.scenes.get(str(body["sceneId"]), {})
        me = next((a for a in body.get("agents", []) if a["agentId"] == agent), None)
        if not points or me is None or not me.get("goal"):
            return 200, dict(reply, code=404, message="no points of scene %s or no goal of agent %s" % (body["sceneId"], agent))
        goal = me["goal"]
        if denied(goal, body.get("denialAreaList")):
            return 200, dict(reply, stops=[], result={"action": "WAIT", "seconds": 1.0})
        nearest = lambda p: min(points, key=lambda i: (points[i][0] - p["x"]) ** 2 + (points[i][1] - p["y"]) ** 2)
        return 200, dict(reply, stops=[], pointList=[int(nearest(me["position"])), int(nearest(goal))],
                         result={"action": "MOVE", "waypoint": goal, "targetHeading": me.get("heading", 0.0)})

    def get_state(self):
        return {"scenes": self.scenes}

    def set_state(self, o):
        for scene, points in o.get("scenes", {}).items():
            self.scenes.setdefault(str(scene), {}).update(points)


if __name__ == "__main__":
    peer.main(OuterPlanner)
