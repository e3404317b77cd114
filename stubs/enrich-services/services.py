#!/usr/bin/env python3
"""Small working replacement for three outside services RenleVo asks, with only the calls its clients make:
ListenBrainz (ListenBrainzClient: /1/...), MusicBrainz artist aliases, artist and recording search and
release-group browse (MusicBrainzAliases: /ws/2/...) and LRCLIB (LrcLibClient: /api/get). A stand-in written for this
project, not the services' code. Python 3 standard library. Run: python3 services.py [port] [data.json]
(port 8432). It answers from a JSON file it keeps and changes (first filled from services-seed.json):
ListenBrainz users with their tokens, listens, loved recordings and created-for playlists; MusicBrainz
artists with aliases and release groups; LRCLIB lyrics."""
import json, os, re, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlparse

PATH = sys.argv[2] if len(sys.argv) > 2 else os.path.expanduser("~/.cache/renlevo-services-stub.json")
SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "services-seed.json")
data = json.load(open(PATH if os.path.exists(PATH) else SEED))

def save():
    os.makedirs(os.path.dirname(PATH) or ".", exist_ok=True)
    with open(PATH, "w") as f: json.dump(data, f, indent=1)

def counts(keys):
    out = {}
    for k in keys: out[k] = out.get(k, 0) + 1
    return sorted(out.items(), key=lambda kv: -kv[1])

def recording(mbid):
    return data["recordings"].get(mbid, {})

def lb_user_of(headers):
    token = (headers.get("Authorization") or "").removeprefix("Token ").strip()
    return next((n for n, u in data["lb_users"].items() if token and u["token"] == token), None)

def listenbrainz(method, parts, q, headers, body):
    """parts: the path after /1/."""
    if parts == ["validate-token"]:
        name = lb_user_of(headers)
        if not name: return 401, {"code": 401, "message": "Invalid authorization token.", "valid": False}
        return 200, {"code": 200, "message": "Token valid.", "valid": True, "user_name": name}
    if parts == ["feedback", "recording-feedback"] and method == "POST":
        name = lb_user_of(headers)
        if not name: return 401, {"code": 401, "error": "You need to provide an Authorization header."}
        mbid, score = body.get("recording_mbid", ""), int(body.get("score", 0))
        loved = data["lb_users"][name]["loved"]
        if score == 1 and mbid not in loved: loved.append(mbid)
        if score != 1 and mbid in loved: loved.remove(mbid)
        save(); return 200, {"status": "ok"}
    if parts == ["popularity", "recording"] and method == "POST":
        if not lb_user_of(headers): return 401, {"code": 401, "error": "Invalid authorization token."}
        out = []
        for mbid in body.get("recording_mbids", []):
            who = [n for n, u in data["lb_users"].items() for l in u["listens"] if l.get("mbid") == mbid]
            if who: out.append({"recording_mbid": mbid, "total_listen_count": len(who), "total_user_count": len(set(who))})
        return 200, out
    if parts and parts[0] == "playlist" and len(parts) == 2:
        for u in data["lb_users"].values():
            for p in u["playlists"]:
                if p["id"] == parts[1]:
                    return 200, {"playlist": {"identifier": "https://listenbrainz.org/playlist/" + p["id"], "title": p["title"],
                                              "track": [{"title": t["title"], "creator": t["creator"], "identifier": []} for t in p["tracks"]]}}
        return 404, {"code": 404, "error": "Cannot find playlist: " + parts[1]}
    name = parts[1] if parts[0] == "user" and len(parts) > 1 else parts[2] if len(parts) > 2 else None
    u = data["lb_users"].get(name or "")
    if u is None: return 404, {"code": 404, "error": "Cannot find user: %s" % name}
    count = int(q.get("count", 25))
    if parts[0] == "user" and parts[2:] == ["playlists", "createdfor"]:
        return 200, {"playlists": [{"playlist": {"identifier": "https://listenbrainz.org/playlist/" + p["id"], "title": p["title"]}}
                                   for p in u["playlists"][:count]], "playlist_count": len(u["playlists"])}
    if parts[0] == "user" and parts[2:] == ["listen-count"]:
        return 200, {"payload": {"count": len(u["listens"])}}
    if parts[:2] == ["stats", "user"] and parts[3:] == ["artists"]:
        return 200, {"payload": {"artists": [{"artist_name": a, "listen_count": c} for a, c in counts(l["artist"] for l in u["listens"])[:count]],
                                 "user_id": name, "range": q.get("range", "all_time")}}
    if parts[:2] == ["stats", "user"] and parts[3:] == ["recordings"]:
        rows = counts((l["artist"], l["title"]) for l in u["listens"])[:count]
        return 200, {"payload": {"recordings": [{"track_name": t, "artist_name": a, "listen_count": c} for (a, t), c in rows],
                                 "user_id": name, "range": q.get("range", "all_time")}}
    if parts[0] == "feedback" and parts[3:] == ["get-feedback"]:
        off = int(q.get("offset", 0))
        rows = [{"recording_mbid": m, "score": 1, "user_id": name,
                 "track_metadata": {"track_name": recording(m).get("title"), "artist_name": recording(m).get("artist")}
                 if q.get("metadata") == "true" else None} for m in u["loved"]][off: off + count]
        return 200, {"feedback": rows, "count": len(rows), "offset": off, "total_count": len(u["loved"])}
    return 404, {"code": 404, "error": "Not found"}

def musicbrainz(parts, q):
    """parts: the path after /ws/2/."""
    def find(key):
        key = unquote(key).strip().lower()
        return next(((n, a) for n, a in data["mb_artists"].items() if key in (n.lower(), a["id"])), (None, None))
    if parts[0] == "artist" and len(parts) == 2:
        name, a = find(parts[1])
        if not a: return 404, {"error": "Not Found"}
        return 200, {"id": a["id"], "name": name, "aliases": [{"name": x} for x in a.get("aliases", [])]}
    if parts == ["artist"]:
        wanted = q.get("query", "").removeprefix("artist:").strip('"').replace('\\"', '"').lower()
        hits = [{"id": a["id"], "name": n, "score": 100} for n, a in data["mb_artists"].items() if wanted and wanted in n.lower()]
        return 200, {"artists": hits, "count": len(hits), "offset": 0}
    if parts == ["recording"]:
        fields = dict((k, v.replace('\\"', '"').lower()) for k, v in re.findall(r'(\w+):"((?:[^"\\]|\\.)*)"', q.get("query", "")))
        hits = [{"id": m, "title": r["title"], "score": 100, "artist-credit": [{"name": r["artist"]}]} for m, r in data["recordings"].items()
                if r["title"].lower() == fields.get("recording") and r["artist"].lower() == fields.get("artist")]
        return 200, {"recordings": hits, "count": len(hits), "offset": 0}
    if parts == ["release-group"]:
        _, a = find(q.get("artist", ""))
        groups = (a or {}).get("release-groups", [])
        off, limit = int(q.get("offset", 0)), int(q.get("limit", 25))
        return 200, {"release-groups": groups[off: off + limit], "release-group-count": len(groups), "release-group-offset": off}
    return 404, {"error": "Not Found"}

def lrclib(q):
    track, artist = q.get("track_name", "").strip().lower(), q.get("artist_name", "").strip().lower()
    for row in data["lyrics"]:
        if row["trackName"].lower() == track and row["artistName"].lower() == artist:
            if "duration" in q and abs(float(q["duration"]) - row["duration"]) > 2: continue
            return 200, row
    return 404, {"code": 404, "name": "TrackNotFound", "message": "Failed to find specified track"}

class Handler(BaseHTTPRequestHandler):
    def route(self, method):
        url = urlparse(self.path); q = dict(parse_qsl(url.query))
        parts = [p for p in url.path.split("/") if p]
        n = int(self.headers.get("Content-Length", 0) or 0)
        body = json.loads(self.rfile.read(n) or b"{}") if n else {}
        if parts[:1] == ["1"]: code, obj = listenbrainz(method, parts[1:], q, self.headers, body)
        elif parts[:2] == ["ws", "2"] and len(parts) > 2: code, obj = musicbrainz(parts[2:], q)
        elif parts == ["api", "get"]: code, obj = lrclib(q)
        else: code, obj = 404, {"error": "Not Found"}
        out = json.dumps(obj).encode()
        self.send_response(code); self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out))); self.end_headers(); self.wfile.write(out)

    def do_GET(self): self.route("GET")
    def do_POST(self): self.route("POST")

if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8432), Handler).serve_forever()
