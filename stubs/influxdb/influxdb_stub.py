#!/usr/bin/env python3
"""Replacement for InfluxDB 2 where none can be installed: a small in-memory server for the
trace log the AGV server writes (InfluxLogger) and reads back (InfluxDBHelper, IotDashboardService).

Supports:
  POST /api/v2/write?org=&bucket=&precision=ns|us|ms|s   line protocol (gzip accepted)
  POST /api/v2/query?org=    JSON {"query": ..., "type": "flux"} or a raw Flux body; answers in
       annotated CSV (#datatype, #group, #default), one table per series
  GET  /health, /ping
The Flux subset: import lines; from(bucket:); range(start:, stop:) with now(), durations (-5m,
-1h30m) or RFC3339 times; filter(fn: (r) => ...) with one comparison of r["col"] or r.col by ==,
!=, =~, !~ against a string, a number, /regex/ or regexp.compile(v: "..."); tail(n:), limit(n:),
sort(columns: [...], desc:). Anything else is answered with 400, as InfluxDB does.
No authentication; data lives in memory (the oldest points are dropped beyond --max-points).
Usage: influxdb_stub.py [--port 8086] [--bind 127.0.0.1] [--max-points 500000]
       (or INFLUX_STUB_PORT / INFLUX_STUB_BIND / INFLUX_STUB_MAX_POINTS)
"""
import argparse, collections, csv, gzip, io, json, os, re, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

VERSION = "2.7.0-stub"
UNITS = {"ns": 1, "us": 10**3, "µs": 10**3, "ms": 10**6, "s": 10**9, "m": 60 * 10**9,
         "h": 3600 * 10**9, "d": 86400 * 10**9, "w": 7 * 86400 * 10**9}
lock = threading.Lock()
buckets = {}        # bucket -> {(measurement, tags, field, time ns): (measurement, tags tuple, field, value, type, time ns)}
max_points = 500000

class FluxError(Exception):
    pass

# ------------------------------------------------------------------ line protocol
def split_unescaped(s, sep):                    # split on sep outside "..." and not after a backslash
    parts, cur, i, quoted = [], [], 0, False
    while i < len(s):
        c = s[i]
        if c == "\\" and i + 1 < len(s):
            cur.append(s[i:i + 2]); i += 2; continue
        quoted = quoted != (c == '"')
        if c == sep and not quoted: parts.append("".join(cur)); cur = []
        else: cur.append(c)
        i += 1
    return parts + ["".join(cur)]

def unescape_key(s):
    return re.sub(r"\\([, =\\])", r"\1", s)

def parse_field_value(v):
    if v.startswith('"'):
        return re.sub(r'\\(["\\])', r"\1", v[1:-1]), "string"
    if v.lower() in ("t", "true", "f", "false"): return v.lower().startswith("t"), "boolean"
    if v.endswith("i"): return int(v[:-1]), "long"
    if v.endswith("u"): return int(v[:-1]), "unsignedLong"
    return float(v), "double"

def parse_lines(body, precision):
    points, now = [], time.time_ns()
    for line in body.split("\n"):
        parts = [p for p in split_unescaped(line.strip(), " ") if p]
        if not parts or parts[0].startswith("#"):
            continue
        if len(parts) not in (2, 3):
            raise ValueError("unable to parse '%s'" % line[:80])
        key = split_unescaped(parts[0], ",")
        measurement = unescape_key(key[0])
        tags = tuple(sorted((unescape_key(k), unescape_key(v)) for k, v in
                            (split_unescaped(t, "=") for t in key[1:])))
        ts = int(parts[2]) * UNITS[precision] if len(parts) == 3 else now
        for f in split_unescaped(parts[1], ","):
            eq = re.search(r"(?<!\\)=", f).start()
            value, typ = parse_field_value(f[eq + 1:])
            points.append((measurement, tags, unescape_key(f[:eq]), value, typ, ts))
    return points

# ------------------------------------------------------------------ flux
TOKEN = re.compile(r'\s+|(?P<str>"(?:[^"\\]|\\.)*")|(?P<re>/(?:[^/\\\n]|\\.)+/)|(?P<time>\d{4}-\d\d-\d\dT[\d:.]+(?:Z|[+-]\d\d:\d\d))'
                   r'|(?P<dur>-?(?:\d+(?:ns|us|µs|ms|s|m|h|d|w))+)|(?P<num>-?\d+(?:\.\d+)?)|(?P<op>\|>|==|!=|=~|!~|=>|[()\[\]{},.:])|(?P<id>[A-Za-z_]\w*)')

def tokens(s):
    out, pos, prev = [], 0, None
    while pos < len(s):
        m = TOKEN.match(s, pos)
        if not m:
            raise FluxError("unexpected text at: " + s[pos:pos + 30])
        pos, kind = m.end(), m.lastgroup
        if kind is None:
            continue
        val = m.group(kind)
        if kind == "re" and prev not in ("=~", "!~"):      # a '/' that is no regex literal
            raise FluxError("unsupported operator '/'")
        if kind == "str":
            val = re.sub(r'\\(.)', lambda e: {"n": "\n", "t": "\t", "r": "\r"}.get(e.group(1), e.group(1)), val[1:-1])
        elif kind == "re":
            val = val[1:-1].replace("\\/", "/")
        out.append((kind, val)); prev = val
    return out

def time_value(tok, now):                       # duration relative to now, or an RFC3339 time
    kind, val = tok
    if kind == "dur":
        sign = -1 if val.startswith("-") else 1
        return now + sign * sum(int(n) * UNITS[u] for n, u in re.findall(r"(\d+)(ns|us|µs|ms|s|m|h|d|w)", val))
    if kind == "time":
        frac = re.search(r"\.(\d+)", val)
        base = datetime.fromisoformat(re.sub(r"\.\d+", "", val).replace("Z", "+00:00"))
        return int(base.timestamp()) * 10**9 + (int((frac.group(1) + "000000000")[:9]) if frac else 0)
    raise FluxError("unsupported time value " + val)

class Parser:
    def __init__(self, toks): self.t, self.i = toks, 0
    def peek(self): return self.t[self.i] if self.i < len(self.t) else (None, None)
    def take(self, val=None):
        tok = self.peek()
        if tok[0] is None or (val is not None and tok[1] != val):
            raise FluxError("expected %s, found %s" % (val, tok[1]))
        self.i += 1
        return tok
    def args(self, now):                        # name: value, ... up to ')'
        res = {}
        self.take("(")
        while self.peek()[1] != ")":
            name = self.take()[1]; self.take(":")
            tok = self.peek()
            if tok == ("id", "now"):
                self.take(); self.take("("); self.take(")"); res[name] = now
            elif tok[1] == "[":
                self.take(); items = []
                while self.peek()[1] != "]":
                    items.append(self.take()[1])
                    if self.peek()[1] == ",": self.take()
                self.take("]"); res[name] = items
            elif tok[1] == "(":                 # fn: (r) => expr
                self.take(); param = self.take()[1]; self.take(")"); self.take("=>")
                res[name] = self.comparison(param)
            else:
                self.take(); res[name] = tok
            if self.peek()[1] == ",": self.take()
        self.take(")")
        return res
    def comparison(self, r):                    # r["col"] or r.col, operator, value
        self.take(r)
        if self.peek()[1] == ".": self.take(); col = self.take()[1]
        else: self.take("["); col = self.take()[1]; self.take("]")
        op = self.take()[1]
        kind, val = self.take()
        if (kind, val) == ("id", "regexp"):
            self.take("."); self.take("compile"); self.take("("); self.take("v"); self.take(":")
            kind, val = "re", self.take()[1]; self.take(")")
        if kind == "num": val = float(val)
        if op in ("=~", "!~"):
            rx = re.compile(val); neg = op == "!~"
            return lambda row: (rx.search(str(row.get(col, ""))) is not None) != neg
        if op not in ("==", "!="):
            raise FluxError("unsupported operator " + op)
        return lambda row: (row.get(col) == val) != (op == "!=")

def run_query(q):
    now = time.time_ns()
    q = "\n".join(l for l in q.splitlines() if not l.strip().startswith(("import ", "//")))
    p = Parser(tokens(q))
    tables, points, start, stop = None, [], None, now
    while p.peek()[0] is not None:
        fn = p.take()[1]
        if fn not in ("from", "range", "filter", "limit", "tail", "sort"):
            raise FluxError("unsupported function " + fn)
        a = p.args(now)
        if fn not in ("from", "range") and tables is None:
            raise FluxError("from() |> range() must come first")
        if fn == "from":
            with lock:
                points = list(buckets.get(a["bucket"][1], {}).values())
        elif fn == "range":
            start = a["start"] if isinstance(a["start"], int) else time_value(a["start"], now)
            stop = a.get("stop", now); stop = stop if isinstance(stop, int) else time_value(stop, now)
            series = collections.OrderedDict()       # one table per series, ordered by series key
            for m, tags, field, value, typ, ts in sorted((x for x in points if start <= x[5] < stop),
                                                         key=lambda x: (x[0], x[1], x[2], x[5])):
                row = dict(tags, _measurement=m, _field=field, _value=value, _time=ts, _type=typ)
                series.setdefault((m, tags, field), []).append(row)
            tables = list(series.values())
        elif fn == "filter":
            tables = [t for t in ([row for row in t if a["fn"](row)] for t in tables) if t]
        elif fn in ("limit", "tail"):
            n = int(a["n"][1]); tables = [t[:n] if fn == "limit" else t[-n:] for t in tables]
        else:                                   # sort
            cols = a.get("columns", ["_value"]); desc = a.get("desc", ("id", "false"))[1] == "true"
            tables = [sorted(t, key=lambda row: [str(row.get(c)) if c != "_time" else row[c] for c in cols], reverse=desc) for t in tables]
        if p.peek()[0] is not None:
            p.take("|>")
    return to_csv(tables or [], start, stop)

def rfc3339(ns):
    s = datetime.fromtimestamp(ns // 10**9, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S")
    frac = ("%09d" % (ns % 10**9)).rstrip("0")
    return s + ("." + frac if frac else "") + "Z"

def to_csv(tables, start, stop):
    buf = io.StringIO()
    w = csv.writer(buf, lineterminator="\r\n")
    for idx, t in enumerate(tables):
        tags = sorted(k for k in t[0] if not k.startswith("_"))
        cols = ["result", "table", "_start", "_stop", "_time", "_value", "_field", "_measurement"] + tags
        w.writerow(["#datatype", "string", "long", "dateTime:RFC3339", "dateTime:RFC3339", "dateTime:RFC3339",
                    t[0]["_type"], "string", "string"] + ["string"] * len(tags))
        w.writerow(["#group", "false", "false", "true", "true", "false", "false", "true", "true"] + ["true"] * len(tags))
        w.writerow(["#default", "_result"] + [""] * (len(cols) - 1))
        w.writerow([""] + cols)
        for row in t:
            v = row["_value"]
            v = ("true" if v else "false") if isinstance(v, bool) else v
            w.writerow(["", "", idx, rfc3339(start), rfc3339(stop), rfc3339(row["_time"]), v,
                        row["_field"], row["_measurement"]] + [row.get(k, "") for k in tags])
        buf.write("\r\n")
    return buf.getvalue()

# ------------------------------------------------------------------ http
class Handler(BaseHTTPRequestHandler):
    server_version = "InfluxDB-stub"
    protocol_version = "HTTP/1.1"               # keeps the connection open, as InfluxDB does
    def log_message(self, *a): pass
    def reply(self, code, body=b"", ctype="application/json; charset=utf-8"):
        self.send_response(code)
        for k, v in (("X-Influxdb-Version", VERSION), ("Content-Type", ctype), ("Content-Length", str(len(body)))):
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)
    def error(self, code, kind, msg):
        self.reply(code, json.dumps({"code": kind, "message": msg}).encode())
    def do_GET(self):
        path = urlparse(self.path).path
        if path == "/health":
            self.reply(200, json.dumps({"name": "influxdb", "message": "ready for queries and writes",
                                        "status": "pass", "checks": [], "version": VERSION}).encode())
        elif path == "/ping": self.reply(204)
        else: self.error(404, "not found", "path not found")
    def do_POST(self):
        url = urlparse(self.path); qs = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        text = body.decode("utf-8")
        if url.path == "/api/v2/write":
            if "bucket" not in qs:
                return self.error(400, "invalid", "bucket not specified")
            try:
                points = parse_lines(text, qs.get("precision", "ns"))
            except Exception as e:
                return self.error(400, "invalid", "unable to parse points: %s" % e)
            with lock:                          # one point per series and time: a later write replaces it, as in InfluxDB
                store = buckets.setdefault(qs["bucket"], collections.OrderedDict())
                store.update(((p[0], p[1], p[2], p[5]), p) for p in points)
                while len(store) > max_points:
                    store.popitem(last=False)
            self.reply(204)
        elif url.path == "/api/v2/query":
            json_body = "json" in (self.headers.get("Content-Type") or "")
            try:
                query = json.loads(text).get("query", "") if json_body else text
                self.reply(200, run_query(query).encode("utf-8"), "text/csv; charset=utf-8")
            except Exception as e:
                self.error(400, "invalid", "compilation failed: %s" % e)
        else: self.error(404, "not found", "path not found")

if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="InfluxDB 2 replacement (write API and a Flux subset)")
    ap.add_argument("--port", type=int, default=int(os.environ.get("INFLUX_STUB_PORT", 8086)))
    ap.add_argument("--bind", default=os.environ.get("INFLUX_STUB_BIND", "127.0.0.1"))
    ap.add_argument("--max-points", type=int, default=int(os.environ.get("INFLUX_STUB_MAX_POINTS", 500000)))
    args = ap.parse_args()
    max_points = args.max_points
    print("influxdb stub listening on %s:%d" % (args.bind, args.port), flush=True)
    ThreadingHTTPServer((args.bind, args.port), Handler).serve_forever()
