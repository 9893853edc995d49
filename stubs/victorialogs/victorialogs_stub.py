#!/usr/bin/env python3
"""Replacement for VictoriaLogs where none can be had: a small in-memory server for the log lines
the AGV server writes (common InfluxLogger, when LOG_BACKEND is not influx) and reads back
(server/magic/VictoriaLogsHelper, the magic module `vl`).

Supports:
  POST /insert/jsonline?_stream_fields=a,b&_msg_field=&_time_field=   one JSON object a line
  POST or GET /select/logsql/query   form field `query`: a LogsQL subset; answers one JSON object
       a line (all fields of the entry, _time in RFC3339 UTC, _stream)
  GET  /health   "OK";   GET /__received   the insert requests kept (for tests), oldest first
The LogsQL subset: filters joined by AND, OR, NOT and parentheses (a space is AND);
field:"phrase", field:"prefix"*, field:~`regex` (or ~"regex"), _time:5m, _time:2h offset 1h,
_time:[t1, t2], _time:>=t (times RFC3339); pipes | sort by (f, ...) [desc] and | limit N.
Anything else is answered with 400. No authentication; data lives in memory (the oldest entries
are dropped beyond --max-entries). Python 3 standard library only.
Usage: victorialogs_stub.py [--port 9428] [--bind 127.0.0.1] [--max-entries 500000]
"""
import argparse, collections, json, re, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

lock = threading.Lock()
entries = collections.deque(maxlen=500000)      # (time ns, fields dict as answered)
received = collections.deque(maxlen=1000)       # insert requests {method, path, query, body}
UNITS = {"ms": 10**6, "s": 10**9, "m": 60 * 10**9, "h": 3600 * 10**9, "d": 86400 * 10**9, "w": 7 * 86400 * 10**9}


def parse_time(s):                              # RFC3339 -> ns
    m = re.fullmatch(r"(\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d)(?:\.(\d+))?(Z|[+-]\d\d:\d\d)", s.strip())
    if not m:
        raise ValueError("cannot parse time " + s)
    base = datetime.fromisoformat(m.group(1) + m.group(3).replace("Z", "+00:00"))
    return int(base.timestamp()) * 10**9 + int(((m.group(2) or "") + "000000000")[:9])


def rfc3339(ns):
    frac = ("%09d" % (ns % 10**9)).rstrip("0")
    return datetime.fromtimestamp(ns // 10**9, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S") + ("." + frac if frac else "") + "Z"


def duration(s):
    parts = re.findall(r"(\d+)(ms|s|m|h|d|w)", s)
    if not parts or "".join(n + u for n, u in parts) != s:
        raise ValueError("cannot parse duration " + s)
    return sum(int(n) * UNITS[u] for n, u in parts)


def insert(qs, text):
    stream_fields = [f for f in qs.get("_stream_fields", "").split(",") if f]
    msg_field, time_field, now = qs.get("_msg_field", "_msg"), qs.get("_time_field", "_time"), time.time_ns()
    batch = []
    for line in text.splitlines():
        if not line.strip():
            continue
        o = {k: v if isinstance(v, str) else json.dumps(v) for k, v in json.loads(line).items()}
        o["_msg"] = o.pop(msg_field, o.get("_msg", ""))
        ns = parse_time(o.pop(time_field)) if o.get(time_field) else now
        o["_time"] = rfc3339(ns)
        o["_stream"] = "{" + ",".join('%s="%s"' % (f, o[f]) for f in sorted(stream_fields) if f in o) + "}"
        batch.append((ns, o))
    with lock:
        entries.extend(batch)
    return [o for _, o in batch]


# ------------------------------------------------------------------ LogsQL
TIME = re.compile(r"_time:(?:([\[(])([^,\])]+),([^\])]+)([\])])|(>=|<=|>|<)([^\s)]+)|(\w+)(?:\s+offset\s+(\w+))?)")
FIELD = re.compile(r"""([\w.]+):(~?)("(?:[^"\\]|\\.)*"|`[^`]*`)(\*?)""")
WORD = re.compile(r"(AND|OR|NOT)\b|!", re.I)


class Query:
    def __init__(self, text):
        self.s, self.i, self.now = text, 0, time.time_ns()

    def skip(self):
        while self.i < len(self.s) and self.s[self.i].isspace():
            self.i += 1
        return self.s[self.i:self.i + 1]

    def keyword(self):
        self.skip()
        m = WORD.match(self.s, self.i)
        return (m.group(1) or "NOT").upper() if m else None

    def take(self, m):
        self.i = m.end()
        return m

    def or_expr(self):
        left = self.and_expr()
        while self.keyword() == "OR":
            self.take(WORD.match(self.s, self.i))
            right, prev = self.and_expr(), left
            left = lambda e, a=prev, b=right: a(e) or b(e)
        return left

    def and_expr(self):
        left = self.unary()
        while self.skip() not in ("", ")", "|") and self.keyword() != "OR":
            if self.keyword() == "AND":
                self.take(WORD.match(self.s, self.i))
            right, prev = self.unary(), left
            left = lambda e, a=prev, b=right: a(e) and b(e)
        return left

    def unary(self):
        if self.keyword() == "NOT":
            self.take(WORD.match(self.s, self.i))
            inner = self.unary()
            return lambda e: not inner(e)
        if self.skip() == "(":
            self.i += 1
            inner = self.or_expr()
            if self.skip() != ")":
                raise ValueError("missing ) at %d" % self.i)
            self.i += 1
            return inner
        m = TIME.match(self.s, self.i)
        if m:
            return self.time_filter(self.take(m).groups())
        m = FIELD.match(self.s, self.i)
        if not m:
            raise ValueError("unsupported filter at: " + self.s[self.i:self.i + 40])
        field, regex, quoted, star = self.take(m).groups()
        value = re.sub(r"\\(.)", r"\1", quoted[1:-1]) if quoted[0] == '"' else quoted[1:-1]
        if regex:
            rx = re.compile(value)
        elif value == "" and not star:
            return lambda e: e[1].get(field, "") == ""
        else:                                   # a phrase of whole words, or a prefix of one
            rx = re.compile(r"(?<!\w)" + re.escape(value) + ("" if star else r"(?!\w)"))
        return lambda e: rx.search(e[1].get(field, "")) is not None

    def time_filter(self, g):
        lo_b, lo, hi, hi_b, op, t, dur, off = g
        if lo_b:
            lo, hi = parse_time(lo), parse_time(hi)
            return lambda e: (lo <= e[0] if lo_b == "[" else lo < e[0]) and (e[0] <= hi if hi_b == "]" else e[0] < hi)
        if op:
            t = parse_time(t)
            return {">=": lambda e: e[0] >= t, ">": lambda e: e[0] > t, "<=": lambda e: e[0] <= t, "<": lambda e: e[0] < t}[op]
        end = self.now - (duration(off) if off else 0)
        start = end - duration(dur)
        return lambda e: start < e[0] <= end

    def run(self, rows):
        keep = self.or_expr()
        rows = [e for e in rows if keep(e)]
        while self.skip() == "|":
            self.i += 1
            m = re.compile(r"\s*sort\s+by\s*\(([^)]*)\)\s*(desc)?|\s*limit\s+(\d+)", re.I).match(self.s, self.i)
            if not m:
                raise ValueError("unsupported pipe at: " + self.s[self.i:self.i + 40])
            fields, desc, limit = self.take(m).groups()
            if limit:
                rows = rows[:int(limit)]
            else:
                keys = [f.strip() for f in fields.split(",")]
                rows.sort(key=lambda e: [e[0] if k == "_time" else e[1].get(k, "") for k in keys], reverse=bool(desc))
        if self.skip():
            raise ValueError("unexpected text at: " + self.s[self.i:self.i + 40])
        return rows


# ------------------------------------------------------------------ http
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def reply(self, code, body, ctype="text/plain; charset=utf-8"):
        data = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.do_POST()

    def do_POST(self):
        url = urlparse(self.path)
        text = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        qs = {k: v[-1] for k, v in parse_qs(url.query).items()}
        try:
            if url.path == "/health":
                self.reply(200, "OK")
            elif url.path == "/__received":
                with lock:
                    self.reply(200, json.dumps(list(received), ensure_ascii=False), "application/json")
            elif url.path == "/insert/jsonline" and self.command == "POST":
                body = insert(qs, text)
                with lock:
                    received.append({"method": "POST", "path": url.path, "query": qs, "body": body})
                self.reply(200, "")
            elif url.path == "/select/logsql/query":
                form = {k: v[-1] for k, v in parse_qs(text).items()}
                with lock:
                    rows = list(entries)
                rows = Query(form.get("query", qs.get("query", ""))).run(rows)
                self.reply(200, "".join(json.dumps(o, ensure_ascii=False, sort_keys=True) + "\n" for _, o in rows),
                           "application/stream+json; charset=utf-8")
            else:
                self.reply(404, "unsupported path: " + url.path)
        except Exception as e:                  # a malformed line or query: answer as the server would
            self.reply(400, "cannot process request: %s" % e)


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="VictoriaLogs replacement (jsonline insert and a LogsQL subset)")
    ap.add_argument("--port", type=int, default=9428)
    ap.add_argument("--bind", default="127.0.0.1")
    ap.add_argument("--max-entries", type=int, default=500000)
    args = ap.parse_args()
    entries = collections.deque(maxlen=args.max_entries)
    print("victorialogs stub listening on %s:%d" % (args.bind, args.port), flush=True)
    ThreadingHTTPServer((args.bind, args.port), Handler).serve_forever()
