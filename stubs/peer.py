"""Shared part of the peer stubs (les_stub, rgs_stub, ibox_stub, modbus_stub, wcs_stub,
post_target_stub, outer_planner_stub, zone_partner_stub, shelving_wms_stub, wms_stub): a threaded
HTTP server on 127.0.0.1 that records every request it gets and hands it to the stub's handler.
Endpoints every stub has, for tests:
  GET /__received       JSON list of {method, path, query, headers, body, status, reply}, oldest
                        first (headers: content-type, authorization, cookie, appcode only; body is
                        the parsed JSON, or the text when it is not JSON)
  DELETE /__received    forget what was recorded
  GET /__state          the stub's state;  POST /__state  give the stub state (see each stub)
Python 3 standard library only."""
import argparse, json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

KEPT_HEADERS = ("content-type", "authorization", "cookie", "appcode")


class Stub:
    """A stub overrides handle(), get_state() and set_state(obj) (None, or (status, reply) to refuse);
    handle() finds the request's query parameters in self.query."""
    name, env, port = "stub", "STUB", 0

    def __init__(self, args):
        self.args, self.lock, self.received = args, threading.RLock(), []

    @classmethod
    def options(cls, ap):                          # extra command-line options
        pass

    def handle(self, method, path, headers, body):  # -> (status, reply object)
        return 404, {"success": False, "message": "no such path: " + path}


def _handler(stub):
    class H(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *a):
            pass

        def answer(self, status, obj):
            data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json;charset=UTF-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def any(self):
            url = urlsplit(self.path)
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            text = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
            try:
                body = json.loads(text) if text.strip() else None
            except ValueError:
                body = text
            with stub.lock:
                if url.path == "/__received" and self.command in ("GET", "DELETE"):
                    if self.command == "DELETE":
                        stub.received.clear()
                    return self.answer(200, stub.received)
                if url.path == "/__state":
                    return self.answer(200, stub.get_state()) if self.command == "GET" \
                        else self.answer(*(stub.set_state(body or {}) or (200, stub.get_state())))
                headers = {k.lower(): v for k, v in self.headers.items() if k.lower() in KEPT_HEADERS}
                stub.query = query
                try:
                    status, reply = stub.handle(self.command, url.path, headers, body)
                except Exception as e:              # a malformed body: answer as a server would
                    status, reply = 400, {"success": False, "message": "bad request: %r" % e}
                stub.received.append({"method": self.command, "path": url.path,
                                      "query": query,
                                      "headers": headers, "body": body, "status": status, "reply": reply})
                self.answer(status, reply)

        do_GET = do_POST = do_PUT = do_DELETE = any
    return H


def main(cls):
    ap = argparse.ArgumentParser(description=sys.modules[cls.__module__].__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=int(os.environ.get(cls.env + "_STUB_PORT", cls.port)))
    ap.add_argument("--bind", default=os.environ.get(cls.env + "_STUB_BIND", "127.0.0.1"))
    cls.options(ap)
    args = ap.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), _handler(cls(args)))
    print("%s stub listening on %s:%d" % (cls.name, args.bind, server.server_address[1]), flush=True)
    server.serve_forever()
