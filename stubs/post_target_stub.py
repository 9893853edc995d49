#!/usr/bin/env python3
"""Replacement for the outside HTTP endpoint that server/pipeline/action/HttpPostAction posts its
notifications to (the action's `url` parameter, a JSON object built from its `body` fields).
HttpPostAction looks only at the HTTP status (2xx = success, else the reason phrase).
It also stands in for the network speakers (server/networkspeaker) that take the speech requests
of a rule77 row's speakers ({"text": ..., "vcn": ..., ...} posted to the speaker's url).
  POST <any path>  keeps the JSON object under its path and answers 200 {"success": true, "count": n}
                   (n = objects kept for that path); a body that is not a JSON object gets 400.
State: GET /__state {"posts": {path: [body, ...]}, "status": null};
       POST /__state {"status": 503} answers every post with that HTTP status until {"status": null}.
Usage: post_target_stub.py [--port 18086]   (or POST_TARGET_STUB_PORT)"""
import peer


class PostTarget(peer.Stub):
    name, env, port = "post-target", "POST_TARGET", 18086

    def __init__(self, args):
        super().__init__(args)
        self.posts, self.status = {}, None

    def handle(self, method, path, headers, body):
        if method != "POST":
            return super().handle(method, path, headers, body)
        if self.status:
            return self.status, {"success": False, "message": "status %d set by test" % self.status}
        if not isinstance(body, dict):
            return 400, {"success": False, "message": "body is not a JSON object"}
        self.posts.setdefault(path, []).append(body)
        return 200, {"success": True, "count": len(self.posts[path])}

    def get_state(self):
        return {"posts": self.posts, "status": self.status}

    def set_state(self, o):
        self.status = o.get("status", self.status)


if __name__ == "__main__":
    peer.main(PostTarget)
