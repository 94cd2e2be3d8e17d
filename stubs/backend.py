#!/usr/bin/env python3
"""Stand-in for the scanner backend, which can't be had here.

Serves the JSON API that data/Api.kt and data/Updater.kt read, computed from files the user
writes in a data folder:

    python3 stubs/backend.py --port 8765 --data DIR

DIR may hold incidents.json (an array of incidents), calls.json (an array of calls, each with an
incident_id), roads.json ({county, window_hours, advisories, roads}), overlays/<feed>.json (GeoJSON
FeatureCollections), clips/<name>, stream.<ext> (the live audio) and update.json ({version_code,
version_name, min_version_code, notes, file}) with the file it names. What is missing answers 404.
"""
import argparse
import json
import mimetypes
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

# Live road statuses from worst to mildest, as RoadsCard's headline orders them.
SEVERITY = ["closed", "blocked", "hazard", "caution", "roadwork"]
VIEWER_WINDOW = 30.0


def load(data, name):
    path = os.path.join(data, name)
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def newest(items, field, limit):
    return sorted(items, key=lambda o: o.get(field) or "", reverse=True)[:limit]


def road_summary(doc):
    """Adds counts and worst to roads.json, in the meanings that RoadsCard gives them."""
    counts = dict.fromkeys(["closed", "planned_closed", "blocked", "hazard", "caution",
                            "roadwork", "longterm", "nearby", "cleared"], 0)
    live = []
    for r in doc.get("roads", []):
        status, scope = r.get("status", "clear"), r.get("scope", "county")
        if r.get("cleared"):
            if scope == "county":
                counts["cleared"] += 1
        elif scope == "nearby":
            counts["nearby"] += 1
        elif scope != "county":
            continue
        elif r.get("longterm"):
            counts["longterm"] += 1
        elif r.get("planned"):
            counts["planned_closed" if status == "closed" else "roadwork"] += 1
        elif status in SEVERITY:
            counts[status] += 1
            live.append(status)
    out = dict(doc)
    out["counts"] = counts
    out["worst"] = min(live, key=SEVERITY.index) if live else "clear"
    return out


class Backend(BaseHTTPRequestHandler):
    data = "."
    viewers = {}
    lock = threading.Lock()

    def send(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def json(self, obj):
        if obj is None:
            self.send(404, b'{"error":"not found"}')
        else:
            self.send(200, json.dumps(obj).encode())

    def file(self, path, live=False):
        if not os.path.isfile(path):
            return self.send(404, b"not found", "text/plain")
        with open(path, "rb") as f:
            body = f.read()
        kind = mimetypes.guess_type(path)[0] or "application/octet-stream"
        # A live stream arrives as it is spoken: a WAV is sent at the byte rate of its header.
        rate = int.from_bytes(body[28:32], "little") if live and body[:4] == b"RIFF" else 0
        if not rate:
            return self.send(200, body, kind)
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        step = max(1, rate // 10)
        try:
            for i in range(0, len(body), step):
                self.wfile.write(body[i:i + step])
                self.wfile.flush()
                time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        limit = int(q.get("limit", "40"))
        d = self.data
        if parts == ["api", "incidents"]:
            items = load(d, "incidents.json")
            self.json(None if items is None else {"items": newest(items, "last_heard_at", limit)})
        elif len(parts) == 4 and parts[:2] == ["api", "incidents"] and parts[3] == "calls":
            calls = load(d, "calls.json") or []
            mine = [c for c in calls if str(c.get("incident_id")) == parts[2]]
            self.json({"items": sorted(mine, key=lambda c: c.get("timestamp") or "")})
        elif parts == ["api", "calls"]:
            calls = load(d, "calls.json")
            self.json(None if calls is None else {"items": newest(calls, "timestamp", limit)})
        elif parts == ["api", "viewers"]:
            now = time.time()
            with self.lock:
                if "id" in q:
                    self.viewers[q["id"]] = now
                count = sum(1 for t in self.viewers.values() if now - t <= VIEWER_WINDOW)
            self.json({"count": count})
        elif parts == ["api", "roads"]:
            roads = load(d, "roads.json")
            self.json(None if roads is None else road_summary(roads))
        elif len(parts) == 3 and parts[:2] == ["api", "overlays"]:
            self.json(load(d, os.path.join("overlays", parts[2] + ".json")))
        elif len(parts) == 3 and parts[:2] == ["api", "clip"]:
            self.file(os.path.join(d, "clips", os.path.basename(parts[2])))
        elif parts == ["audio"]:
            streams = sorted(n for n in os.listdir(d) if n.startswith("stream."))
            self.file(os.path.join(d, streams[0]) if streams else "", live=True)
        elif parts == ["api", "version"]:
            self.json(load(d, "update.json"))
        elif len(parts) == 3 and parts[:2] == ["api", "update"]:
            self.file(os.path.join(d, os.path.basename(parts[2])))
        else:
            self.send(404, b'{"error":"not found"}')


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--data", default=".")
    args = ap.parse_args()
    Backend.data = args.data
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Backend)
    print(f"backend on http://127.0.0.1:{args.port} serving {os.path.abspath(args.data)}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
