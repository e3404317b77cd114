#!/usr/bin/python3
"""Stand-in for the outside services Library Doctor asks (MusicBrainz's release search, the Cover Art
Archive and Deezer's artist search), answering from a music folder on this machine. Python 3
standard library only.

The catalogue is the folder's layout, as the test music server makes it: ARTIST/[YEAR - ]ALBUM/files.
Each album is one release and one release group; their ids are UUIDs derived from artist and album.
  GET /ws/2/release-group?query=releasegroup:"A" AND artist:"B"&fmt=json&limit=N   (MusicBrainz)
  GET /ws/2/release?query=release:"A" AND artist:"B"&fmt=json&limit=N
  GET /release/ID/front[-SIZE], /release-group/ID/front[-SIZE]   (Cover Art Archive: a PNG drawn here,
      one colour per release, SIZE pixels square, 500 without a size)
  GET /search/artist?q=NAME   (Deezer: artists whose name folds to NAME; nb_fan counts their songs;
      picture_xl and picture_medium are one of their JPEG folder covers, served under /picture/)
Usage: server.py MUSIC_DIR [PORT]   (default port 8767; RenleVo finds it through
  -Drenlevo.musicBrainz=, -Drenlevo.coverArtArchive= and -Drenlevo.deezerApi=http://127.0.0.1:8767)
"""
import hashlib
import json
import os
import re
import struct
import sys
import unicodedata
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

AUDIO = (".mp3", ".flac", ".ogg", ".m4a", ".wav", ".opus")


def fold(s):
    s = unicodedata.normalize("NFKD", s)
    return " ".join("".join(c for c in s if not unicodedata.combining(c)).lower().split())


def catalogue(root):
    releases, artists = [], {}
    for artist in sorted(os.listdir(root)):
        adir = os.path.join(root, artist)
        if not os.path.isdir(adir):
            continue
        entry = artists.setdefault(fold(artist), {"name": artist, "songs": 0, "picture": None,
                                                  "id": int(hashlib.sha1(artist.encode()).hexdigest()[:8], 16)})
        for album in sorted(os.listdir(adir)):
            folder = os.path.join(adir, album)
            if not os.path.isdir(folder):
                continue
            names = os.listdir(folder)
            entry["songs"] += sum(1 for n in names if n.lower().endswith(AUDIO))
            for n in sorted(names):
                if n.lower().endswith((".jpg", ".jpeg")) and entry["picture"] is None:
                    entry["picture"] = os.path.join(folder, n)
            title = re.sub(r"^\d{4} - ", "", album)
            key = f"{artist}/{title}"
            releases.append({"title": title, "artist": artist,
                             "id": str(uuid.uuid5(uuid.NAMESPACE_URL, "release:" + key)),
                             "group": str(uuid.uuid5(uuid.NAMESPACE_URL, "release-group:" + key))})
    return releases, artists


def query_terms(query):
    return {k.lower(): fold(v) for k, v in re.findall(r'(\w+):"([^"]*)"', query)}


def png(size, seed):
    r, g, b = hashlib.sha256(seed.encode()).digest()[:3]
    row = b"\x00" + bytes([r, g, b]) * size
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        args = {k: v[0] for k, v in parse_qs(url.query).items()}
        releases, artists = catalogue(self.server.root)
        m = re.fullmatch(r"/ws/2/(release-group|release)", url.path)
        if m:
            terms = query_terms(args.get("query", ""))
            want_title = terms.get("releasegroup") or terms.get("release") or ""
            want_artist = terms.get("artist", "")
            hits = [r for r in releases if fold(r["title"]) == want_title
                    and (not want_artist or fold(r["artist"]) == want_artist)][: int(args.get("limit", "25"))]
            if m.group(1) == "release-group":
                items = [{"id": r["group"], "title": r["title"], "primary-type": "Album",
                          "artist-credit": [{"name": r["artist"]}],
                          "releases": [{"id": r["id"], "title": r["title"]}]} for r in hits]
                return self.send(200, {"count": len(items), "offset": 0, "release-groups": items})
            items = [{"id": r["id"], "title": r["title"], "status": "Official",
                      "artist-credit": [{"name": r["artist"]}],
                      "release-group": {"id": r["group"], "primary-type": "Album"}} for r in hits]
            return self.send(200, {"count": len(items), "offset": 0, "releases": items})
        m = re.fullmatch(r"/(release|release-group)/([0-9a-f-]{36})/front(?:-(\d+))?", url.path)
        if m:
            key = "id" if m.group(1) == "release" else "group"
            if not any(r[key] == m.group(2) for r in releases):
                return self.send(404, b"No cover art found", "text/plain")
            return self.send(200, png(min(int(m.group(3) or 500), 1200), m.group(2)), "image/png")
        if url.path == "/search/artist":
            want = fold(args.get("q", ""))
            host = self.headers.get("Host", "127.0.0.1")
            data = [{"id": a["id"], "name": a["name"], "nb_fan": a["songs"], "type": "artist",
                     "link": f"http://{host}/artist/{a['id']}",
                     "picture_xl": f"http://{host}/picture/{a['id']}.jpg" if a["picture"] else None,
                     "picture_medium": f"http://{host}/picture/{a['id']}.jpg" if a["picture"] else None}
                    for k, a in artists.items() if k == want]
            return self.send(200, {"data": data, "total": len(data)})
        m = re.fullmatch(r"/picture/(\d+)\.jpg", url.path)
        if m:
            for a in artists.values():
                if str(a["id"]) == m.group(1) and a["picture"]:
                    with open(a["picture"], "rb") as f:
                        return self.send(200, f.read(), "image/jpeg")
        return self.send(404, {"error": {"type": "DataException", "message": "no data", "code": 800}})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 8767), Handler)
    server.root = sys.argv[1]
    print(f"doctor services on http://127.0.0.1:{server.server_port} for {server.root}", flush=True)
    server.serve_forever()
