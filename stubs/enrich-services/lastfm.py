#!/usr/bin/env python3
"""Small working replacement for the Last.fm web API (ws.audioscrobbler.com/2.0/), for RenleVo's
LastFmClient only: a stand-in written for this project, not Last.fm's code. Python 3 standard
library. Run: python3 lastfm.py [port] [data.json]; point the client's apiRootProvider at
http://127.0.0.1:<port>/2.0/. Key "renlevo-key", secret "renlevo-secret" (LASTFM_KEY/LASTFM_SECRET).
Approve a token at the link the client gives (http://127.0.0.1:<port>/api/auth/?api_key=K&token=T: a form asks for the user name), or add &user=NAME to it.
It answers from a JSON file it keeps and changes (first filled from lastfm-seed.json): users, their scrobbles and loved tracks, artists."""
import hashlib, json, os, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

KEY = os.environ.get("LASTFM_KEY", "renlevo-key")
SECRET = os.environ.get("LASTFM_SECRET", "renlevo-secret")
PATH = sys.argv[2] if len(sys.argv) > 2 else os.path.expanduser("~/.cache/renlevo-lastfm-stub.json")
SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "lastfm-seed.json")
data = json.load(open(PATH if os.path.exists(PATH) else SEED))

def save():
    os.makedirs(os.path.dirname(PATH) or ".", exist_ok=True)
    with open(PATH, "w") as f: json.dump(data, f, indent=1)

def user(name):
    return data["users"].setdefault(name, {"registered": int(time.time()), "scrobbles": [], "loved": []})

def sign(p):
    base = "".join(k + p[k] for k in sorted(p) if k not in ("format", "callback", "api_sig"))
    return hashlib.md5((base + SECRET).encode()).hexdigest()

def err(code, msg): return {"error": code, "message": msg}

def counts(pairs):
    out = {}
    for k in pairs: out[k] = out.get(k, 0) + 1
    return sorted(out.items(), key=lambda kv: -kv[1])

def answer(p):
    m = p.get("method", "")
    if p.get("api_key") != KEY: return err(10, "Invalid API key")
    if "api_sig" in p and p["api_sig"] != sign(p): return err(13, "Invalid method signature supplied")
    if m == "auth.getToken":
        t = secrets.token_hex(16); data["tokens"][t] = None; save(); return {"token": t}
    if m == "auth.getSession":
        name = data["tokens"].get(p.get("token"))
        if not name: return err(14, "This token has not been authorized")
        sk = secrets.token_hex(16); data["sessions"][sk] = name; del data["tokens"][p["token"]]; save()
        return {"session": {"name": name, "key": sk, "subscriber": 0}}
    if m in ("track.love", "track.unlove"):
        name = data["sessions"].get(p.get("sk"))
        if not name or "api_sig" not in p: return err(9, "Invalid session key")
        loved, item = user(name)["loved"], {"artist": p.get("artist", ""), "track": p.get("track", "")}
        if m == "track.love" and item not in loved: loved.append(item)
        if m == "track.unlove" and item in loved: loved.remove(item)
        save(); return {}
    u = data["users"].get(p.get("user") or p.get("username") or "")
    plays = (u or {}).get("scrobbles", [])
    if m == "artist.getInfo":
        a = p.get("artist", ""); info = data["artists"].get(a, {})
        listeners = len({n for n, x in data["users"].items() if any(s["artist"] == a for s in x["scrobbles"])})
        return {"artist": {"name": a, "stats": {"listeners": str(listeners), "playcount": str(sum(s["artist"] == a for x in data["users"].values() for s in x["scrobbles"]))},
                "bio": {"summary": info.get("bio", "")}, "tags": {"tag": [{"name": t} for t in info.get("tags", [])]},
                "similar": {"artist": [{"name": s} for s in info.get("similar", [])]}, "image": []}}
    if m == "track.getInfo":
        a, t = p.get("artist", ""), p.get("track", "")
        every = [s for x in data["users"].values() for s in x["scrobbles"] if s["artist"] == a and s["title"] == t]
        mine = [s for s in plays if s["artist"] == a and s["title"] == t]
        return {"track": {"name": t, "listeners": str(len({s.get("user") for s in every})), "playcount": str(len(every)),
                "userplaycount": str(len(mine)), "userloved": "1" if u and {"artist": a, "track": t} in u["loved"] else "0",
                "toptags": {"tag": [{"name": g} for g in data["artists"].get(a, {}).get("tags", [])]}}}
    if m == "track.getSimilar":
        near = data["artists"].get(p.get("artist", ""), {}).get("similar", [])
        tracks = [{"name": t, "artist": {"name": a}, "image": []} for a, t in
                  dict.fromkeys((s["artist"], s["title"]) for x in data["users"].values() for s in x["scrobbles"] if s["artist"] in near)]
        return {"similartracks": {"track": tracks[: int(p.get("limit", 10))]}}
    if not u: return err(6, "User not found")
    if m == "user.getInfo":
        return {"user": {"name": p["user"], "playcount": str(len(plays)), "registered": {"unixtime": str(u["registered"])}}}
    limit, page = int(p.get("limit", 50)), int(p.get("page", 1))
    if m == "user.getRecentTracks":
        sel = sorted((s for s in plays if int(p.get("from", 0)) <= s["uts"] <= int(p.get("to", 1 << 62))), key=lambda s: -s["uts"])
        rows = [{"name": s["title"], "artist": {"#text": s["artist"]}, "album": {"#text": s.get("album", "")},
                 "date": {"uts": str(s["uts"])}, "image": []} for s in sel[(page - 1) * limit: page * limit]]
        return {"recenttracks": {"track": rows, "@attr": {"totalPages": str(-(-len(sel) // limit))}}}
    if m == "user.getLovedTracks":
        rows = [{"name": x["track"], "artist": {"name": x["artist"]}} for x in u["loved"]]
        return {"lovedtracks": {"track": rows[(page - 1) * limit: page * limit], "@attr": {"totalPages": str(-(-len(rows) // limit))}}}
    if m == "user.getTopArtists":
        return {"topartists": {"artist": [{"name": a, "playcount": str(c)} for a, c in counts(s["artist"] for s in plays)[:limit]]}}
    if m == "user.getTopTracks":
        return {"toptracks": {"track": [{"name": t, "playcount": str(c), "artist": {"name": a, "mbid": ""}}
                                        for (a, t), c in counts((s["artist"], s["title"]) for s in plays)[:limit]]}}
    return err(3, "Invalid Method - No method with that name in this package")

class Handler(BaseHTTPRequestHandler):
    def reply(self, obj, ctype="application/json"):
        body = (obj if isinstance(obj, str) else json.dumps(obj)).encode()
        self.send_response(200); self.send_header("Content-Type", ctype); self.send_header("Content-Length", str(len(body)))
        self.end_headers(); self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path); p = dict(parse_qsl(url.query))
        if url.path.startswith("/api/auth"):
            if p.get("token") in data["tokens"] and p.get("user"):
                data["tokens"][p["token"]] = p["user"]; user(p["user"]); save()
                return self.reply("Access granted to " + p["user"], "text/plain")
            return self.reply('<form>Allow RenleVo to use your account? <input type="hidden" name="token" value="%s">'
                              'User <input name="user" value="alice"> <button>Yes, allow access</button></form>'
                              % p.get("token", "").replace('"', ""), "text/html")
        self.reply(answer(p))

    def do_POST(self):
        n = int(self.headers.get("Content-Length", 0))
        self.reply(answer(dict(parse_qsl(self.rfile.read(n).decode()))))

if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8431), Handler).serve_forever()
