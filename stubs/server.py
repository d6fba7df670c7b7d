#!/usr/bin/env python3
"""Stand-in for the place-search and walking-route servers that Fetch talks to (formats in the README).
It works on the small map in map.json beside it: GET /search finds places by name, GET /route walks the
shortest path over the map's streets. Usage: python3 stubs/server.py PORT  (listens on 127.0.0.1)."""
import heapq, json, math, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MAP = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "map.json"), encoding="utf-8"))
NODES = {k: tuple(v) for k, v in MAP["nodes"].items()}
EDGES = {k: [] for k in NODES}  # node -> [(next node, metres, street)]


def meters(a, b):
    p1, p2 = math.radians(a[0]), math.radians(b[0])
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(b[1] - a[1]) / 2) ** 2
    return 2 * 6371008.8 * math.asin(math.sqrt(min(1.0, h)))


def bearing(a, b):
    p1, p2, dl = math.radians(a[0]), math.radians(b[0]), math.radians(b[1] - a[1])
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return math.degrees(math.atan2(y, x)) % 360


for way in MAP["ways"]:
    for u, v in zip(way["nodes"], way["nodes"][1:]):
        m = meters(NODES[u], NODES[v])
        EDGES[u].append((v, m, way["name"]))
        EDGES[v].append((u, m, way["name"]))


def search(q, limit):
    hits = [p for p in MAP["places"] if q and q in p["name"]][:limit]
    return [{"lat": str(NODES[p["node"]][0]), "lon": str(NODES[p["node"]][1]), "display_name": p["name"] + ", 지도"}
            for p in hits]


def shortest(a, b):
    """Dijkstra from node a to node b: the nodes on the way and the street of each edge, or None."""
    best, back, todo = {a: 0.0}, {}, [(0.0, a)]
    while todo:
        d, u = heapq.heappop(todo)
        if u == b:
            nodes, streets = [b], []
            while nodes[-1] != a:
                prev, street = back[nodes[-1]]
                nodes.append(prev)
                streets.append(street)
            return nodes[::-1], streets[::-1]
        if d > best[u]:
            continue
        for v, m, street in EDGES[u]:
            if d + m < best.get(v, math.inf):
                best[v], back[v] = d + m, (u, street)
                heapq.heappush(todo, (d + m, v))
    return None


def encode(points, factor=1e6):
    out, last = [], (0, 0)
    for p in points:
        now = (round(p[0] * factor), round(p[1] * factor))
        for d in (now[0] - last[0], now[1] - last[1]):
            v = ~(d << 1) if d < 0 else d << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1f)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        last = now
    return "".join(out)


def turn_code(angle):
    """Turn angle (positive right) -> the maneuver type codes of the route format."""
    a = abs(angle)
    if a < 20:
        return 8
    if a >= 170:
        return 12 if angle > 0 else 13
    right = [9, 10, 11] if angle > 0 else [16, 15, 14]
    return right[0] if a < 60 else right[1] if a < 120 else right[2]


def route(start, end):
    near = lambda p: min(NODES, key=lambda k: meters(p, NODES[k]))
    found = shortest(near(start), near(end))
    if found is None:
        return None
    nodes, streets = found
    shape, at = [start], []  # at: the shape index of each node on the way
    for k in nodes:
        if NODES[k] != shape[-1]:
            shape.append(NODES[k])
        at.append(len(shape) - 1)
    if end != shape[-1]:
        shape.append(end)
    last = len(shape) - 1
    first = streets[0] if streets else ""
    mans = [{"type": 1, "begin_shape_index": 0, "street_names": [first] if first else []}]
    for i in range(1, len(nodes) - 1):
        angle = (bearing(NODES[nodes[i]], NODES[nodes[i + 1]]) - bearing(NODES[nodes[i - 1]], NODES[nodes[i]]) + 540) % 360 - 180
        if streets[i] != streets[i - 1] or abs(angle) >= 30:
            mans.append({"type": turn_code(angle), "begin_shape_index": at[i], "street_names": [streets[i]]})
    for m, n in zip(mans, mans[1:] + [{"begin_shape_index": last}]):
        m["end_shape_index"] = n["begin_shape_index"]
    mans.append({"type": 4, "begin_shape_index": last, "end_shape_index": last, "street_names": []})
    for m in mans:
        m["length"] = sum(meters(shape[j], shape[j + 1]) for j in range(m["begin_shape_index"], m["end_shape_index"])) / 1000
    km = sum(m["length"] for m in mans)
    return {"trip": {"legs": [{"shape": encode(shape), "maneuvers": mans}],
                     "summary": {"length": km, "time": round(km * 1000 / 1.3)}}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            if url.path == "/search":
                self.answer(200, search(q.get("q", "").strip(), int(q.get("limit", "10"))))
            elif url.path == "/route":
                locs = json.loads(q["json"])["locations"]
                trip = route(*[(float(l["lat"]), float(l["lon"])) for l in locs[:2]])
                self.answer(200, trip) if trip else self.answer(400, {"error": "No path could be found"})
            else:
                self.answer(404, {"error": "not found"})
        except (KeyError, ValueError, TypeError, IndexError) as e:
            self.answer(400, {"error": str(e)})

    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
