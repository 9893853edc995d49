#!/usr/bin/env python3
"""Replacement for the LES server that takes the AGV server's task reports (notify/les:
LesNotifyService posts LesReportMsg {taskId, status, boxNumber, type} as JSON).
Supports: POST <report path> (default /les-boot/reportTask/noLogin/reportTask, or --path, as set by
`reportTask` in the les_server_info remark). A report with a positive taskId, a known status
(6 taken, 7 arrived, 8 put, 10 done) and type 0/1 is kept under its task and answered
{success: true, ...}; anything else is answered {success: false, message} as LesResponseMsg reads.
State: GET /__state {"tasks": {taskId: [report, ...]}, "refuse": null};
       POST /__state {"refuse": "text"} makes it answer success=false with that text until
       {"refuse": null}; {"tasks": {}} forgets the kept reports.
Usage: les_stub.py [--port 18081] [--path P]   (or LES_STUB_PORT / LES_STUB_PATH)"""
import os, time
import peer

STATUSES = {6: "taken", 7: "arrived", 8: "put", 10: "done"}


class Les(peer.Stub):
    name, env, port = "les", "LES", 18081

    @classmethod
    def options(cls, ap):
        ap.add_argument("--path", default=os.environ.get("LES_STUB_PATH", "/les-boot/reportTask/noLogin/reportTask"))

    def __init__(self, args):
        super().__init__(args)
        self.tasks, self.refuse = {}, None

    def reply(self, ok, msg):
        return 200, {"success": ok, "message": msg, "code": "200" if ok else "400",
                     "timestamp": int(time.time() * 1000)}

    def handle(self, method, path, headers, body):
        if method != "POST" or path != self.args.path:
            return super().handle(method, path, headers, body)
        if self.refuse:
            return self.reply(False, self.refuse)
        if not isinstance(body, dict):
            return self.reply(False, "body is not a JSON object")
        task, status = body.get("taskId"), body.get("status")
        if not isinstance(task, int) or task <= 0:
            return self.reply(False, "taskId missing")
        if status not in STATUSES:
            return self.reply(False, "unknown status %r" % status)
        if body.get("type", 1) not in (0, 1):
            return self.reply(False, "unknown type %r" % body.get("type"))
        self.tasks.setdefault(str(task), []).append(body)
        return self.reply(True, "task %d %s" % (task, STATUSES[status]))

    def get_state(self):
        return {"tasks": self.tasks, "refuse": self.refuse}

    def set_state(self, obj):
        self.refuse = obj.get("refuse", self.refuse)
        self.tasks = obj.get("tasks", self.tasks)


if __name__ == "__main__":
    peer.main(Les)
