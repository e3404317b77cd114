#!/usr/bin/python3
"""Front of the test music server (a small working replacement, see README): the one address the
client is given.

Subsonic REST calls under /rest/ are checked here (token and salt, password, or API key; supysonic
0.7 knows passwords only) and forwarded to Debian's supysonic behind it, whose JSON answers get the
OpenSubsonic envelope, UTC times, kbps bit rates, play counts and artists' covers. What supysonic lacks is answered
here, from supysonic's library database and the audio files: the OpenSubsonic calls
(getOpenSubsonicExtensions, tokenInfo, reportPlayback, getLyricsBySongId, getSonicSimilarTracks,
findSonicPath, stream with timeOffset), Subsonic calls (getArtistInfo2, getAlbumInfo2, getTopSongs,
getSimilarSongs2, savePlayQueue, getPlayQueue, createShare, getNowPlaying, scrobble, getLyrics,
getAlbumList2 by play count, last play or rating, the playlist in createPlaylist's answer) and the
server's native API (POST /auth/login, then /api/song, /api/album, /api/artist, /api/scrobble,
/api/player with the X-ND-Authorization header). Scrobbles, players, play queues, shares and sound
features (sox's statistics of each file) are kept in STATE_DIR/front.db.

Usage: server.py STATE_DIR   (STATE_DIR as start.sh makes it; ports from RENLEVO_SERVER_PORT and
RENLEVO_SUPYSONIC_PORT)
"""
import base64
import hashlib
import hmac
import html
import json
import math
import os
import random
import re
import secrets
import sqlite3
import subprocess
import sys
import threading
import time
import traceback
import uuid
from datetime import datetime, timezone
from http.client import HTTPConnection
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, urlencode, urlsplit

import supysonic

STATE = sys.argv[1]
PORT = int(os.environ.get("RENLEVO_SERVER_PORT", "4533"))
BACKEND_PORT = int(os.environ.get("RENLEVO_SUPYSONIC_PORT", "4534"))
with open(os.path.join(STATE, "users.json")) as users_file:
    USERS = json.load(users_file)  # name -> {"password": ..., "apiKey": ...}
LIBRARY_DB = os.path.join(STATE, "supysonic.db")
OWN_DB = os.path.join(STATE, "front.db")
EXTENSIONS = ["apiKeyAuthentication", "formPost", "playbackReport", "songLyrics", "sonicSimilarity",
              "topSongsByArtistId", "transcodeOffset"]
DATE_KEYS = {"created", "starred", "changed", "played"}
SCHEMA = """
create table if not exists scrobble(user text, song text, time integer, client text);
create table if not exists player(id text primary key, name text, user text, client text, userAgent text,
  ipAddress text, lastSeen text, scrobbleEnabled integer default 1, maxBitRate integer default 0,
  reportRealPath integer default 0, transcodingId text default '');
create unique index if not exists player_of on player(user, client);
create table if not exists playing(user text, client text, song text, since real, position integer,
  state text, primary key(user, client));
create table if not exists queue(user text primary key, ids text, current text, position integer,
  changed text, changedBy text);
create table if not exists share(id text primary key, user text, ids text, description text, created text,
  expires text, lastVisited text, visitCount integer default 0);
create table if not exists sound(path text primary key, mtime real, features text);
create table if not exists secret(value blob);
"""


class Failure(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def own(sql, args=()):
    con = sqlite3.connect(OWN_DB, timeout=30)
    try:
        with con:
            return con.execute(sql, args).fetchall()
    finally:
        con.close()


def lib(sql, args=()):
    con = sqlite3.connect(f"file:{quote(LIBRARY_DB)}?mode=ro", uri=True, timeout=30)
    try:
        return con.execute(sql, args).fetchall()
    finally:
        con.close()


def iso(seconds):
    return datetime.fromtimestamp(seconds, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def utc(text):
    """supysonic writes local times without a zone; the client reads ISO 8601 with one."""
    if not re.fullmatch(r"\d{4}-\d\d-\d\d[T ]\d\d:\d\d:\d\d(\.\d+)?", text):
        return text
    return iso(datetime.fromisoformat(text).timestamp())


def uid(blob):
    return str(uuid.UUID(bytes=blob))


def bid(text):
    try:
        return uuid.UUID(text).bytes
    except (ValueError, AttributeError, TypeError):
        raise Failure(70, "The requested data was not found")


TRACK_SQL = """select t.id, t.title, t.disc, t.number, t.year, t.genre, t.duration, t.bitrate, t.path,
  t.created, t.album_id, al.name, t.artist_id, ar.name, al.artist_id, aa.name, t.root_folder_id,
  t.has_art or f.cover_art is not null, t.last_modification from track t join album al on al.id = t.album_id
  join artist ar on ar.id = t.artist_id join artist aa on aa.id = al.artist_id join folder f on f.id = t.folder_id """
TRACK_KEYS = ["id", "title", "disc", "number", "year", "genre", "duration", "bitrate", "path", "created",
              "albumId", "album", "artistId", "artist", "albumArtistId", "albumArtist", "libraryId",
              "hasArt", "modified"]


def tracks(where="", args=()):
    rows = [dict(zip(TRACK_KEYS, row)) for row in lib(TRACK_SQL + where, args)]
    for t in rows:
        for key in ("id", "albumId", "artistId", "albumArtistId"):
            t[key] = uid(t[key])
    return sorted(rows, key=lambda t: (t["albumArtist"].lower(), t["year"] or 0, t["album"].lower(),
                                       t["disc"], t["number"]))


def track(song_id):
    found = tracks("where t.id = ?", (bid(song_id),))
    if not found:
        raise Failure(70, "Song not found")
    return found[0]


def user_id(user):
    rows = lib("select id, admin from user where name = ?", (user,))
    return (uid(rows[0][0]), bool(rows[0][1])) if rows else (str(uuid.uuid5(uuid.NAMESPACE_OID, user)), False)


def play_counts(user):
    """Song, album and artist id -> (plays, last play in seconds), from the scrobbles kept here."""
    owner = {t["id"]: (t["albumId"], t["artistId"]) for t in tracks()}
    counts = {}
    for song, plays, last in own("select song, count(*), max(time) from scrobble where user = ? group by song",
                                 (user,)):
        for key in (song, *owner.get(song, ())):
            before = counts.get(key, (0, 0))
            counts[key] = (before[0] + plays, max(before[1], last))
    return counts


def artist_covers():
    """Artist id -> the cover of one of the artist's albums (supysonic gives artists none)."""
    covers = {}
    for artist, folder, folder_cover, song, has_art in lib(
            """select al.artist_id, f.id, f.cover_art, t.id, t.has_art from track t join album al on al.id = t.album_id
               join folder f on f.id = t.folder_id order by t.path"""):
        if folder_cover or has_art:
            covers.setdefault(uid(artist), str(folder) if folder_cover else uid(song))
    return covers


def album_artists():
    """Song id -> its album's artist, as OpenSubsonic's albumArtists names it (supysonic gives none)."""
    return {t["id"]: [{"id": t["albumArtistId"], "name": t["albumArtist"]}] for t in tracks()}


def decorate(node, counts, covers, owners=None):
    """Brings supysonic's JSON to what OpenSubsonic clients read."""
    if isinstance(node, list):
        for item in node:
            decorate(item, counts, covers, owners)
        return
    if not isinstance(node, dict):
        return
    for key, value in node.items():
        if key in DATE_KEYS and isinstance(value, str):
            node[key] = utc(value)
        elif key == "musicFolder":
            for folder in value:
                folder["id"] = int(folder["id"])
        else:
            decorate(value, counts, covers, owners)
    if "albumCount" in node and "coverArt" not in node and node.get("id") in covers:
        node["coverArt"] = covers[node["id"]]
    song = node.get("isDir") is False
    if song and owners and node.get("id") in owners:
        node.setdefault("albumArtists", owners[node["id"]])
    if song and node.get("artistId"):
        node.setdefault("artists", [{"id": node["artistId"], "name": node.get("artist", "")}])
    if song and isinstance(node.get("bitRate"), int):
        node["bitRate"] = round(node["bitRate"] / 1000)  # supysonic keeps bits per second
    if song or ("songCount" in node and "artistId" in node):
        plays, last = counts.get(node.get("id"), (0, 0))
        node["playCount"] = plays
        if last:
            node["played"] = iso(last)


def backend(user, method, params=()):
    """Calls supysonic as user; returns its subsonic-response object."""
    query = urlencode([("u", user), ("p", "enc:" + USERS[user]["password"].encode().hex()), ("v", "1.16.1"),
                       ("c", "renlevo-front"), ("f", "json"), *params])
    con = HTTPConnection("127.0.0.1", BACKEND_PORT, timeout=120)
    try:
        con.request("GET", f"/rest/{method}?{query}")
        answer = json.loads(con.getresponse().read())["subsonic-response"]
    finally:
        con.close()
    if answer["status"] != "ok":
        raise Failure(answer["error"]["code"], answer["error"]["message"])
    return answer


def songs(user, ids):
    return [backend(user, "getSong", [("id", i)])["song"] for i in ids]


def album_object(user, album_id):
    album = backend(user, "getAlbum", [("id", album_id)])["album"]
    album.pop("song", None)
    return album


def authenticate(p):
    key = p.get("apiKey")
    if key is not None:
        if p.get("u") is not None:
            raise Failure(43, "Multiple conflicting authentication mechanisms provided")
        for name, account in USERS.items():
            if key and hmac.compare_digest(account.get("apiKey", "").encode(), key.encode()):
                return name
        raise Failure(44, "Invalid API key")
    name = p.need("u")
    password = USERS.get(name, {}).get("password")
    if p.get("t") is not None and p.get("s") is not None:
        expected = hashlib.md5(((password or "") + p.get("s")).encode()).hexdigest()
        ok = password is not None and hmac.compare_digest(expected.encode(), p.get("t").lower().encode())
    elif p.get("p") is not None:
        given = p.get("p")
        if given.startswith("enc:"):
            try:
                given = bytes.fromhex(given[4:]).decode()
            except ValueError:
                given = None
        ok = password is not None and given == password
    else:
        raise Failure(10, "Required parameter is missing: p, t and s, or apiKey")
    if not ok:
        raise Failure(40, "Wrong username or password")
    return name


# ---- lyrics: a .lrc file beside the audio (synced), a .txt file beside it, and lyrics in its tags

def parse_lrc(text, artist, title):
    lines, tags = [], {}
    for raw in text.splitlines():
        stamps = re.findall(r"\[(\d+):(\d+(?:\.\d+)?)\]", raw)
        if stamps:
            words = re.sub(r"\[\d+:\d+(?:\.\d+)?\]", "", raw).strip()
            lines += [(round((int(m) * 60 + float(s)) * 1000), words) for m, s in stamps]
        elif re.fullmatch(r"\[(\w+):(.*)\]", raw.strip()):
            key, value = re.fullmatch(r"\[(\w+):(.*)\]", raw.strip()).groups()
            tags[key.lower()] = value.strip()
    return {"displayArtist": tags.get("ar", artist), "displayTitle": tags.get("ti", title),
            "lang": tags.get("la", "xxx"), "offset": int(tags.get("offset", "0") or 0), "synced": True,
            "line": [{"start": start, "value": words} for start, words in sorted(lines)]}


def plain_lyrics(text, artist, title):
    return {"displayArtist": artist, "displayTitle": title, "lang": "xxx", "synced": False,
            "line": [{"value": line} for line in text.strip().splitlines()]}


def lyrics_of(t):
    found, base = [], os.path.splitext(t["path"])[0]
    for suffix, parse in ((".lrc", parse_lrc), (".txt", plain_lyrics)):
        if os.path.isfile(base + suffix):
            with open(base + suffix, encoding="utf-8", errors="replace") as f:
                found.append(parse(f.read(), t["artist"], t["title"]))
    try:
        import mutagen
        tags = mutagen.File(t["path"])
        texts = [str(f) for f in tags.tags.getall("USLT")] if hasattr(tags.tags, "getall") else \
            [v for k in ("lyrics", "unsyncedlyrics") for v in (tags.tags or {}).get(k, [])]
        found += [plain_lyrics(text, t["artist"], t["title"]) for text in texts if text.strip()]
    except Exception:
        pass
    return found


# ---- sound features from `sox FILE -n stat`: pitch, loudness and how square the wave is

def features(path):
    """The file's sound as a vector, or None when the file is gone."""
    if not os.path.isfile(path):
        return None
    mtime = os.path.getmtime(path)
    kept = own("select features from sound where path = ? and mtime = ?", (path, mtime))
    if kept:
        return json.loads(kept[0][0])
    report = subprocess.run(["sox", path, "-n", "stat"], capture_output=True, text=True).stderr
    stat = {" ".join(k.split()): float(v) for k, v in re.findall(r"^(.+?):\s+(-?[\d.]+(?:e[-+]?\d+)?)\s*$", report, re.M)}
    vector = [math.log2(max(stat.get("Rough frequency", 1), 1)), 4 * stat.get("RMS amplitude", 0),
              2 * stat.get("RMS delta", 0) / max(stat.get("Mean delta", 0), 1e-9)]
    own("insert or replace into sound values (?, ?, ?)", (path, mtime, json.dumps(vector)))
    return vector


def similarity(a, b):
    return round(1 / (1 + math.dist(a, b)), 4)


def sounds():
    """(track, sound) for each track whose file is there."""
    return [(t, sound) for t in tracks() if (sound := features(t["path"])) is not None]


def centroid(vectors):
    return [sum(v[i] for v in vectors) / len(vectors) for i in range(3)]


def artist_sounds():
    by_artist = {}
    for t, sound in sounds():
        by_artist.setdefault(t["artistId"], []).append(sound)
    return {artist: centroid(vectors) for artist, vectors in by_artist.items()}


def similar_artists(artist_id):
    centres = artist_sounds()
    if artist_id not in centres:
        raise Failure(70, "Artist not found")
    others = [a for a in centres if a != artist_id]
    return sorted(others, key=lambda a: math.dist(centres[a], centres[artist_id]))


def image_urls(user, cover, host):
    if not cover:
        return {}
    sig = hmac.new(SECRET, f"{user}/{cover}".encode(), hashlib.sha256).hexdigest()[:32]
    base = f"http://{host}/img/{quote(cover)}?u={quote(user)}&sig={sig}"
    return {"smallImageUrl": base + "&size=64", "mediumImageUrl": base + "&size=174",
            "largeImageUrl": base + "&size=300"}


# ---- the Subsonic calls answered here; each takes (handler, user, params) and returns the payload

def number(p, name, default):
    try:
        return int(p.get(name) or default)
    except ValueError:
        raise Failure(0, f"Invalid value for {name}")


def get_extensions(h, user, p):
    return {"openSubsonicExtensions": [{"name": name, "versions": [1]} for name in EXTENSIONS]}


def token_info(h, user, p):
    return {"tokenInfo": {"username": user}}


def now_playing_row(user, client, song, position, state):
    own("insert or replace into playing values (?, ?, ?, ?, ?, ?)", (user, client, song, time.time(), position, state))


def scrobble(h, user, p):
    ids, times = p.all("id"), p.all("time")
    if not ids:
        raise Failure(10, "Required parameter is missing: id")
    for song in ids:
        track(song)
    if p.get("submission", "true").lower() == "false":
        now_playing_row(user, p.get("c", ""), ids[0], number(p, "position", 0), "playing")
        return {}
    for i, song in enumerate(ids):
        at = int(times[i]) // 1000 if i < len(times) else int(time.time())
        own("insert into scrobble values (?, ?, ?, ?)", (user, song, at, p.get("c", "")))
    return {}


def report_playback(h, user, p):
    song, state = p.need("mediaId"), p.need("state")
    if state not in ("starting", "playing", "paused", "stopped"):
        raise Failure(0, f"Invalid state: {state}")
    t = track(song)
    position = number(p, "positionMs", 0)
    client = p.get("c", "")
    if state == "stopped":
        own("delete from playing where user = ? and client = ?", (user, client))
        listened = position >= min(t["duration"] * 500, 240_000)
        if listened and p.get("ignoreScrobble", "false").lower() != "true":
            own("insert into scrobble values (?, ?, ?, ?)", (user, song, int(time.time()), client))
    else:
        now_playing_row(user, client, song, position, state)
    return {}


def get_now_playing(h, user, p):
    entries = []
    for who, client, song, since, position, state in own(
            "select * from playing where since > ? order by since desc", (time.time() - 600,)):
        player = own("select rowid, name from player where user = ? and client = ?", (who, client))
        entry = songs(user, [song])[0]
        entry.update(username=who, minutesAgo=int((time.time() - since) // 60),
                     playerId=player[0][0] if player else 0, playerName=player[0][1] if player else client)
        entries.append(entry)
    return {"nowPlaying": {"entry": entries}}


def get_lyrics_by_song_id(h, user, p):
    return {"lyricsList": {"structuredLyrics": lyrics_of(track(p.need("id")))}}


def get_lyrics(h, user, p):
    artist, title = (p.get("artist") or "").lower(), (p.get("title") or "").lower()
    for t in tracks():
        if artist in t["artist"].lower() and title in t["title"].lower():
            for found in lyrics_of(t):
                return {"lyrics": {"artist": t["artist"], "title": t["title"],
                                   "value": "\n".join(line["value"] for line in found["line"])}}
    return {"lyrics": {}}


def get_sonic_similar_tracks(h, user, p):
    seed = track(p.need("id"))
    origin = features(seed["path"])
    if origin is None:
        raise Failure(70, "Song file not found")
    scored = sorted(((similarity(origin, sound), t["id"]) for t, sound in sounds() if t["id"] != seed["id"]),
                    reverse=True)[:number(p, "count", 10)]
    return {"sonicMatch": [{"entry": entry, "similarity": score}
                           for (score, _), entry in zip(scored, songs(user, [i for _, i in scored]))]}


def find_sonic_path(h, user, p):
    start, end = track(p.need("startSongId")), track(p.need("endSongId"))
    count = max(number(p, "count", 25), 2)
    a, b = features(start["path"]), features(end["path"])
    if a is None or b is None:
        raise Failure(70, "Song file not found")
    pool = {t["id"]: sound for t, sound in sounds() if t["id"] not in (start["id"], end["id"])}
    path = [(1.0, start["id"])]
    for step in range(1, count - 1):
        if not pool:
            break
        target = [x + (y - x) * step / (count - 1) for x, y in zip(a, b)]
        best = min(pool, key=lambda i: math.dist(pool[i], target))
        path.append((similarity(pool.pop(best), target), best))
    path.append((1.0, end["id"]))
    return {"sonicMatch": [{"entry": entry, "similarity": score}
                           for (score, _), entry in zip(path, songs(user, [i for _, i in path]))]}


def get_artist_info2(h, user, p):
    artist_id = p.need("id")
    similar = similar_artists(artist_id)[:number(p, "count", 20)]
    others = []
    for other in similar:
        artist = backend(user, "getArtist", [("id", other)])["artist"]
        artist.pop("album", None)
        others.append(artist)
    albums = backend(user, "getArtist", [("id", artist_id)])["artist"].get("album", [])
    cover = next((a["coverArt"] for a in albums if a.get("coverArt")), None)
    return {"artistInfo2": {"similarArtist": others, **image_urls(user, cover, h.headers.get("Host"))}}


def get_album_info2(h, user, p):
    album = album_object(user, p.need("id"))
    return {"albumInfo": image_urls(user, album.get("coverArt"), h.headers.get("Host"))}


def get_top_songs(h, user, p):
    artist_id, name = p.get("id"), p.get("artist")
    if not artist_id and not name:
        raise Failure(10, "Required parameter is missing: artist")
    counts = play_counts(user)
    mine = [t for t in tracks() if t["artistId"] == artist_id or (not artist_id and t["artist"].lower() == name.lower())]
    mine.sort(key=lambda t: -counts.get(t["id"], (0, 0))[0])
    return {"topSongs": {"song": songs(user, [t["id"] for t in mine[:number(p, "count", 50)]])}}


def get_artist(h, user, p):
    """The artist with its own albums, as its albumCount counts them; supysonic also lists those it only has songs on."""
    artist = backend(user, "getArtist", [("id", p.need("id")), *[("musicFolderId", f) for f in p.all("musicFolderId")]])["artist"]
    artist["album"] = [album for album in artist.get("album", []) if album.get("artistId") == artist["id"]]
    return {"artist": artist}


def get_similar_songs2(h, user, p):
    artist_id = p.need("id")
    # A song's id stands for its artist, as on the servers the program is written for.
    artist_id = next((t["artistId"] for t in tracks() if t["id"] == artist_id), artist_id)
    near = {artist_id, *similar_artists(artist_id)[:3]}
    pool = [t["id"] for t in tracks() if t["artistId"] in near]
    random.shuffle(pool)
    return {"similarSongs2": {"song": songs(user, pool[:number(p, "count", 50)])}}


def save_play_queue(h, user, p):
    ids = p.all("id")
    if not ids:
        own("delete from queue where user = ?", (user,))
        return {}
    for song in ids:
        track(song)
    own("insert or replace into queue values (?, ?, ?, ?, ?, ?)",
        (user, json.dumps(ids), p.get("current"), number(p, "position", 0), iso(time.time()), p.get("c", "")))
    return {}


def get_play_queue(h, user, p):
    rows = own("select ids, current, position, changed, changedBy from queue where user = ?", (user,))
    if not rows:
        return {}
    ids, current, position, changed, changed_by = rows[0]
    queue = {"entry": songs(user, json.loads(ids)), "position": position, "username": user,
             "changed": changed, "changedBy": changed_by}
    if current:
        queue["current"] = current
    return {"playQueue": queue}


def share_entries(user, ids):
    entries = []
    for item in ids:
        for method, key, part in (("getSong", "song", None), ("getAlbum", "album", "song"),
                                  ("getPlaylist", "playlist", "entry")):
            try:
                found = backend(user, method, [("id", item)])[key]
            except Failure:
                continue
            entries += [found] if part is None else found.get(part, [])
            break
        else:
            raise Failure(70, f"Not found: {item}")
    return entries


def share_object(h, user, row):
    share_id, owner, ids, description, created, expires, last_visited, visits = row
    share = {"id": share_id, "url": f"http://{h.headers.get('Host')}/share/{share_id}", "username": owner,
             "created": created, "visitCount": visits, "entry": share_entries(owner, json.loads(ids))}
    for key, value in (("description", description), ("expires", expires), ("lastVisited", last_visited)):
        if value:
            share[key] = value
    return share


def create_share(h, user, p):
    ids = p.all("id")
    if not ids:
        raise Failure(10, "Required parameter is missing: id")
    share_entries(user, ids)
    expires = p.get("expires")
    row = (secrets.token_urlsafe(8), user, json.dumps(ids), p.get("description"), iso(time.time()),
           iso(int(expires) / 1000) if expires else None, None, 0)
    own("insert into share values (?, ?, ?, ?, ?, ?, ?, ?)", row)
    return {"shares": {"share": [share_object(h, user, row)]}}


def album_list2(h, user, p):
    kind = p.get("type")
    if kind not in ("frequent", "recent", "highest"):
        return None
    if kind == "highest":
        rated = lib("""select t.album_id, avg(r.rating) from rating_track r join track t on t.id = r.rated_id
                       join user u on u.id = r.user_id where u.name = ? group by t.album_id""", (user,))
        order = [uid(a) for a, _ in sorted(rated, key=lambda row: -row[1])]
    else:
        counts = play_counts(user)
        albums = {t["albumId"] for t in tracks() if t["albumId"] in counts}
        order = sorted(albums, key=lambda a: -counts[a][0 if kind == "frequent" else 1])
    offset, size = number(p, "offset", 0), number(p, "size", 10)
    return {"albumList2": {"album": [album_object(user, a) for a in order[offset:offset + size]]}}


def create_playlist_answer(user, p, answer):
    """supysonic answers createPlaylist with nothing; since 1.14 the answer holds the playlist."""
    playlist_id = p.get("playlistId")
    if not playlist_id:
        rows = lib("""select p.id from playlist p join user u on u.id = p.user_id where u.name = ? and p.name = ?
                      order by p.created desc""", (user, p.get("name")))
        playlist_id = uid(rows[0][0]) if rows else None
    if playlist_id:
        answer["playlist"] = backend(user, "getPlaylist", [("id", playlist_id)])["playlist"]


GAIN_FILE = os.path.join(STATE, "jukebox-gain")
# the jukebox's gain (kept for jukebox-out.sh), and where a stop left it (index, seconds)
JUKEBOX = {"gain": float(open(GAIN_FILE).read()) if os.path.exists(GAIN_FILE) else 1.0, "paused": None}


JUKEBOX_LOCK = threading.Lock()  # one jukebox call at a time: a status never sees a resume half done


def jukebox_control(h, user, p):
    """jukeboxControl through supysonic's jukebox, with what that lacks: setGain is kept (the output takes
    it as each song starts, from STATE/jukebox-gain) and reported, and start after a stop goes on from
    where the stop left the song (supysonic starts it again from 0:00)."""
    with JUKEBOX_LOCK:
        return jukebox_call(user, p)


def jukebox_call(user, p):
    action = p.get("action", "status")
    sent = [(k, v) for k, v in p.pairs if k not in ("u", "p", "t", "s", "apiKey", "f", "v", "c")]
    if action == "setGain":
        JUKEBOX["gain"] = min(max(float(p.need("gain")), 0.0), 1.0)
        with open(GAIN_FILE, "w") as gain_file:
            gain_file.write(str(JUKEBOX["gain"]))
        sent = [("action", "status")]
    elif action == "stop":
        status = backend(user, "jukeboxControl", [("action", "status")])["jukeboxStatus"]
        if status["playing"]:
            JUKEBOX["paused"] = (status["currentIndex"], status["position"])
    elif action == "start" and JUKEBOX["paused"]:
        index, position = JUKEBOX["paused"]
        backend(user, "jukeboxControl", [("action", "start")])
        for _ in range(20):  # supysonic's skip seeks only once its player has opened the song
            if backend(user, "jukeboxControl", [("action", "status")])["jukeboxStatus"]["playing"]:
                break
            time.sleep(0.05)
        time.sleep(0.3)
        sent = [("action", "skip"), ("index", index), ("offset", position)]
    if action not in ("status", "get", "setGain", "stop"):
        JUKEBOX["paused"] = None
    answer = backend(user, "jukeboxControl", sent)
    for _ in range(20):  # supysonic answers a stop before its player has stopped
        if action != "stop" or not answer["jukeboxStatus"]["playing"]:
            break
        time.sleep(0.05)
        answer = backend(user, "jukeboxControl", [("action", "status")])
    answer.pop("status")
    answer.pop("version", None)
    for key in ("jukeboxStatus", "jukeboxPlaylist"):
        if key in answer:
            answer[key]["gain"] = JUKEBOX["gain"]
    return answer


def search3(h, user, p):
    """Each word of the query is in one of the item's names (a song's title, artist or album, an album's
    name or artist), as servers that split the query and search the artists' names answer; supysonic
    looks for the whole query in the item's own name."""
    words = p.get("query", "").replace('"', " ").lower().split()
    if not words:
        return None
    folders = [("musicFolderId", f) for f in p.all("musicFolderId")]
    kinds = (("artist", ("name",)), ("album", ("name", "artist")), ("song", ("title", "artist", "album")))
    found = {kind: {} for kind, _ in kinds}
    for word in set(words):
        result = backend(user, "search3", [("query", word), ("artistCount", 500), ("albumCount", 500),
                                           ("songCount", 500), *folders]).get("searchResult3", {})
        albums = result.get("album", []) + [album for artist in result.get("artist", []) for album in
                                            backend(user, "getArtist", [("id", artist["id"])])["artist"].get("album", [])]
        result["song"] = result.get("song", []) + [song for album in albums for song in
                                                   backend(user, "getAlbum", [("id", album["id"])])["album"].get("song", [])]
        result["album"] = albums
        for kind, names in kinds:
            for item in result.get(kind, []):
                text = " ".join(str(item.get(n, "")) for n in names).lower()
                if all(w in text for w in words):
                    found[kind].setdefault(item["id"], item)
    return {"searchResult3": {kind: list(found[kind].values())[number(p, kind + "Offset", 0):][:number(p, kind + "Count", 20)]
                              for kind, _ in kinds}}


LOCAL = {"tokenInfo": token_info, "scrobble": scrobble, "reportPlayback": report_playback,
         "getNowPlaying": get_now_playing, "getLyricsBySongId": get_lyrics_by_song_id, "getLyrics": get_lyrics,
         "getSonicSimilarTracks": get_sonic_similar_tracks, "findSonicPath": find_sonic_path,
         "getArtist": get_artist, "getArtistInfo2": get_artist_info2, "getAlbumInfo2": get_album_info2, "getTopSongs": get_top_songs,
         "getSimilarSongs2": get_similar_songs2, "savePlayQueue": save_play_queue, "getPlayQueue": get_play_queue,
         "createShare": create_share, "getAlbumList2": album_list2, "search3": search3,
         "jukeboxControl": jukebox_control}


class Params:
    def __init__(self, pairs):
        self.pairs = pairs

    def get(self, name, default=None):
        return next((value for key, value in self.pairs if key == name), default)

    def all(self, name):
        return [value for key, value in self.pairs if key == name]

    def need(self, name):
        value = self.get(name)
        if not value:
            raise Failure(10, f"Required parameter is missing: {name}")
        return value


# ---- the native API

def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def make_token(user):
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    claims = {"sub": user, "uid": user_id(user)[0], "adm": user_id(user)[1],
              "iat": int(time.time()), "exp": int(time.time()) + 48 * 3600}
    body = b64(json.dumps(claims).encode())
    return f"{head}.{body}.{b64(hmac.new(SECRET, f'{head}.{body}'.encode(), hashlib.sha256).digest())}"


def token_user(header):
    token = (header or "").removeprefix("Bearer ").strip()
    parts = token.split(".")
    if len(parts) != 3:
        return None
    expected = b64(hmac.new(SECRET, f"{parts[0]}.{parts[1]}".encode(), hashlib.sha256).digest())
    if not hmac.compare_digest(expected.encode(), parts[2].encode()):
        return None
    claims = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
    return claims["sub"] if claims["exp"] > time.time() and claims["sub"] in USERS else None


def stars_and_ratings(user, kind):
    """Item id -> (starred at, rating) for the user's stars and ratings of songs, albums or artists."""
    out = {}
    for item, date in lib(f"select s.starred_id, s.date from starred_{kind} s join user u on u.id = s.user_id "
                          f"where u.name = ?", (user,)):
        out[uid(item)] = (utc(str(date)), 0)
    if kind == "track":
        for item, rating in lib("select r.rated_id, r.rating from rating_track r join user u on u.id = r.user_id "
                                "where u.name = ?", (user,)):
            out[uid(item)] = (out.get(uid(item), (None, 0))[0], rating)
    return out


def marks(row, item, counts, stars):
    plays, last = counts.get(item, (0, 0))
    starred_at, rating = stars.get(item, (None, 0))
    row.update(playCount=plays, playDate=iso(last) if last else None, starred=starred_at is not None,
               starredAt=starred_at, rating=rating)
    return row


def song_rows(user):
    counts, stars = play_counts(user), stars_and_ratings(user, "track")
    rows = []
    for t in tracks():
        genres = [{"id": t["genre"], "name": t["genre"]}] if t["genre"] else []
        lyrics = lyrics_of(t)
        rows.append(marks({
            "id": t["id"], "title": t["title"], "album": t["album"], "albumId": t["albumId"], "artist": t["artist"],
            "artistId": t["artistId"], "albumArtist": t["albumArtist"], "albumArtistId": t["albumArtistId"],
            "trackNumber": t["number"], "discNumber": t["disc"], "year": t["year"] or 0, "genre": t["genre"] or "",
            "genres": genres, "duration": float(t["duration"]), "bitRate": round(t["bitrate"] / 1000),
            "size": os.path.getsize(t["path"]) if os.path.isfile(t["path"]) else 0,
            "suffix": os.path.splitext(t["path"])[1][1:].lower(), "path": t["path"], "libraryId": t["libraryId"],
            "hasCoverArt": bool(t["hasArt"]), "lyrics": json.dumps(lyrics) if lyrics else "",
            "createdAt": utc(str(t["created"])[:19]), "updatedAt": iso(t["modified"])}, t["id"], counts, stars))
    return rows


def group_rows(user, key, kind):
    """Album or artist rows summed up from their songs."""
    counts, stars = play_counts(user), stars_and_ratings(user, kind)
    groups = {}
    for song in song_rows(user):
        groups.setdefault(song[key], []).append(song)
    rows = []
    for item, members in groups.items():
        first = members[0]
        genres = list({g["id"]: g for s in members for g in s["genres"]}.values())
        years = [s["year"] for s in members if s["year"]] or [0]
        row = {"id": item, "songCount": len(members), "duration": sum(s["duration"] for s in members),
               "size": sum(s["size"] for s in members), "genres": genres,
               "genre": genres[0]["name"] if genres else ""}
        if kind == "album":
            row.update(name=first["album"], artist=first["albumArtist"], artistId=first["albumArtistId"],
                       albumArtist=first["albumArtist"], albumArtistId=first["albumArtistId"],
                       minYear=min(years), maxYear=max(years), libraryId=first["libraryId"],
                       createdAt=min(s["createdAt"] for s in members), updatedAt=max(s["updatedAt"] for s in members),
                       tags=album_tags(item))
        else:
            row.update(name=first["artist"], albumCount=len({s["albumId"] for s in members}))
        rows.append(marks(row, item, counts, stars))
    return rows


def album_tags(album_id):
    """The album's tags as its files hold them, less those that belong to one track."""
    tags = {}
    for t in tracks("where t.album_id = ?", (bid(album_id),)):
        try:
            import mutagen
            found = mutagen.File(t["path"], easy=True) or {}
        except Exception:
            found = {"genre": [t["genre"]] if t["genre"] else []}
        for key, values in found.items():
            if key not in ("title", "tracknumber", "discnumber", "artist", "album", "albumartist", "date", "length",
                           "lyrics"):
                for value in values:
                    if value not in tags.setdefault(key, []):
                        tags[key].append(value)
    return tags


def scrobble_rows(user):
    return [{"id": str(rowid), "mediaFileId": song, "userId": user_id(user)[0], "userName": user,
             "submissionTime": at, "client": client}
            for rowid, song, at, client in own("select rowid, song, time, client from scrobble where user = ?", (user,))]


def player_rows(user):
    admin = user_id(user)[1]
    rows = own("select id, name, user, client, userAgent, ipAddress, lastSeen, scrobbleEnabled, maxBitRate, "
               "reportRealPath, transcodingId from player" + ("" if admin else " where user = ?"), () if admin else (user,))
    return [{"id": r[0], "name": r[1], "userName": r[2], "client": r[3], "userAgent": r[4], "ipAddress": r[5],
             "lastSeen": r[6], "scrobbleEnabled": bool(r[7]), "maxBitRate": r[8], "reportRealPath": bool(r[9]),
             "transcodingId": r[10]} for r in rows]


def camel(name):
    return re.sub(r"_(\w)", lambda m: m.group(1).upper(), name)


def matches(value, wanted, exact):
    if isinstance(value, list):
        return any(matches(v, wanted, exact) for v in value)
    if isinstance(value, dict):
        return matches(value.get("id"), wanted, True)
    text = str(value).lower() if value is not None else ""
    return any(text == w.lower() if exact or isinstance(value, (bool, int, float)) else w.lower() in text
               for w in wanted)


def tag_id(name, value):
    """A tag value's id: MD5 of the lower-cased name and value, each ended by U+200B, in base 62, 22 characters."""
    number = int.from_bytes(hashlib.md5(f"{name.lower()}\u200b{value.lower()}\u200b".encode()).digest(), "big")
    digits = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    out = ""
    while number:
        number, rest = divmod(number, 62)
        out = digits[rest] + out
    return out.rjust(22, "0")


def listing(rows, query):
    filters = {}
    for key, value in query:
        if not key.startswith("_") and key not in ("from", "to"):
            filters.setdefault(key, []).append(value)
    for key, wanted in filters.items():
        field = camel(key)
        if rows and field not in rows[0] and field.endswith("Id") and field[:-2] + "s" in rows[0]:
            field = field[:-2] + "s"
        if rows and field in rows[0]:
            rows = [r for r in rows if matches(r[field], wanted, field == "id" or field.endswith("Id"))]
        elif rows and "tags" in rows[0]:  # an album tag, by the ids of its values
            rows = [r for r in rows if any(tag_id(key, v) in wanted for v in r["tags"].get(key, []))]
    args = dict(query)
    if rows and "submissionTime" in rows[0]:
        low, high = int(args.get("from") or 0), int(args.get("to") or 2 ** 62)
        rows = [r for r in rows if low <= r["submissionTime"] <= high]
    sort = camel(args.get("_sort", "id"))
    if sort == "random":
        random.shuffle(rows)
    else:
        rows.sort(key=lambda r: (r.get(sort) is None, str(r.get(sort)).lower() if isinstance(r.get(sort), str)
                                 else r.get(sort) if r.get(sort) is not None else 0))
        if args.get("_order", "ASC").upper() == "DESC":
            rows.reverse()
    start = int(args.get("_start") or 0)
    end = int(args["_end"]) if args.get("_end") else len(rows)
    return rows[start:end], len(rows)


NATIVE = {"song": song_rows, "album": lambda u: group_rows(u, "albumId", "album"),
          "artist": lambda u: group_rows(u, "artistId", "artist"), "scrobble": scrobble_rows, "player": player_rows}


# ---- HTTP

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def route(self, method):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            if url.path.startswith("/rest/"):
                self.rest(url, body)
            elif url.path == "/auth/login" and method == "POST":
                self.login(body)
            elif url.path.startswith("/api/"):
                self.native(method, url, body)
            elif url.path.startswith("/share/"):
                self.share_page(url.path.split("/")[2:])
            elif url.path.startswith("/img/"):
                self.image(url)
            else:
                self.send(404, b"Not found\n", "text/plain")
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as error:  # a fault here: the client gets a server error, the log its trace
            self.log_error("%s", traceback.format_exc())
            self.send_json(500, {"error": f"{type(error).__name__}: {error}"})

    def send(self, status, data, ctype, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for key, value in headers:
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, status, value, headers=()):
        self.send(status, json.dumps(value, separators=(",", ":")).encode(), "application/json", headers)

    # -- Subsonic

    def rest(self, url, body):
        pairs = parse_qsl(url.query, keep_blank_values=True)
        if self.headers.get("Content-Type", "").startswith("application/x-www-form-urlencoded"):
            pairs += parse_qsl(body.decode(), keep_blank_values=True)
        p = Params(pairs)
        method = url.path[len("/rest/"):].removesuffix(".view")
        user = None
        try:
            if method == "getOpenSubsonicExtensions":
                return self.reply(get_extensions(self, None, p))
            user = authenticate(p)
            own("insert into player(id, name, user, client, userAgent, ipAddress, lastSeen) values (?, ?, ?, ?, ?, ?, ?) "
                "on conflict(user, client) do update set userAgent = excluded.userAgent, "
                "ipAddress = excluded.ipAddress, lastSeen = excluded.lastSeen",
                (str(uuid.uuid4()), p.get("c", ""), user, p.get("c", ""), self.headers.get("User-Agent", ""),
                 self.client_address[0], iso(time.time())))
            if method == "stream" and number(p, "timeOffset", 0) > 0:
                return self.stream_from(user, p)
            answer = LOCAL[method](self, user, p) if method in LOCAL else None
            if answer is None:
                return self.forward(user, method, pairs, p)
            self.reply(answer, user=user)
        except Failure as failure:
            self.reply({"error": {"code": failure.code, "message": failure.message}}, "failed", user)

    def reply(self, payload, status="ok", user=None):
        decorate(payload, play_counts(user) if user else {}, artist_covers() if user else {}, album_artists() if user else {})
        self.send_json(200, {"subsonic-response": {
            "status": status, "version": "1.16.1", "type": "supysonic",
            "serverVersion": supysonic.VERSION + " (RenleVo test front)", "openSubsonic": True, **payload}})

    def forward(self, user, method, pairs, p):
        kept = [(k, v) for k, v in pairs if k not in ("u", "p", "t", "s", "apiKey")]
        if method == "stream" and p.get("maxBitRate") and p.get("id"):
            t = track(p.get("id"))
            if t["bitrate"] / 1000 <= number(p, "maxBitRate", 0) or p.get("maxBitRate") == "0":
                kept = [(k, v) for k, v in kept if k != "maxBitRate"]
        query = urlencode([("u", user), ("p", "enc:" + USERS[user]["password"].encode().hex()), *kept])
        headers = {k: self.headers[k] for k in ("Range", "If-Range", "If-None-Match", "If-Modified-Since")
                   if self.headers.get(k)}
        con = HTTPConnection("127.0.0.1", BACKEND_PORT, timeout=300)
        try:
            con.request("GET", f"/rest/{method}?{query}", headers=headers)
            response = con.getresponse()
            if response.getheader("Content-Type", "").startswith("application/json"):
                answer = json.loads(response.read())["subsonic-response"]
                status = answer.pop("status")
                answer.pop("version", None)
                if answer.get("error", {}).get("message", "").startswith("ValueError: badly formed"):  # as bid(): an id no song has
                    answer["error"] = {"code": 70, "message": "The requested data was not found"}
                if method == "createPlaylist" and status == "ok" and "playlist" not in answer:
                    create_playlist_answer(user, p, answer)
                return self.reply(answer, status, user)
            self.pass_through(response)
        finally:
            con.close()

    def pass_through(self, response):
        self.send_response(response.status)
        length = response.getheader("Content-Length")
        for key in ("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges", "Content-Disposition",
                    "ETag", "Last-Modified", "Cache-Control"):
            if response.getheader(key):
                self.send_header(key, response.getheader(key))
        if length is None and response.status in (204, 304):
            length = "0"
        elif length is None:
            self.send_header("Transfer-Encoding", "chunked")
        self.end_headers()
        while chunk := response.read(65536):
            self.wfile.write(b"%x\r\n%s\r\n" % (len(chunk), chunk) if length is None else chunk)
        if length is None:
            self.wfile.write(b"0\r\n\r\n")

    def stream_from(self, user, p):
        """stream with timeOffset (transcodeOffset): the file from that second on, made by sox."""
        t = track(p.need("id"))
        source = os.path.splitext(t["path"])[1][1:].lower()
        target = (p.get("format") or source).lower()
        target = source if target == "raw" else target
        rate = ["-C", str(number(p, "maxBitRate", 0))] if target == "mp3" and number(p, "maxBitRate", 0) else []
        made = subprocess.run(["sox", "-q", t["path"], "-t", target, *rate, "-", "trim", str(number(p, "timeOffset", 0))],
                              capture_output=True)
        if made.returncode:
            raise Failure(0, made.stderr.decode(errors="replace").strip() or "Cannot cut the file")
        types = {"mp3": "audio/mpeg", "flac": "audio/flac", "ogg": "audio/ogg", "wav": "audio/x-wav"}
        self.send(200, made.stdout, types.get(target, "application/octet-stream"))

    # -- native API

    def login(self, body):
        try:
            sent = json.loads(body or b"{}")
        except ValueError:
            sent = {}
        user, password = str(sent.get("username", "")), str(sent.get("password", ""))
        account = USERS.get(user)
        if not account or not hmac.compare_digest(account["password"].encode(), password.encode()):
            return self.send_json(401, {"error": "Invalid username or password"})
        salt = secrets.token_hex(3)
        ident, admin = user_id(user)
        self.send_json(200, {"id": ident, "name": user, "username": user, "isAdmin": admin,
                             "token": make_token(user), "subsonicSalt": salt,
                             "subsonicToken": hashlib.md5((account["password"] + salt).encode()).hexdigest()})

    def native(self, method, url, body):
        user = token_user(self.headers.get("X-ND-Authorization"))
        if user is None:
            return self.send_json(401, {"error": "Authorization header not found or not valid"})
        fresh = [("X-ND-Authorization", "Bearer " + make_token(user))]
        parts = url.path.split("/")[2:]
        rows_of = NATIVE.get(parts[0])
        if rows_of is None:
            return self.send_json(404, {"error": "Not found"}, fresh)
        if len(parts) == 1 and method == "GET":
            rows, total = listing(rows_of(user), parse_qsl(url.query, keep_blank_values=True))
            return self.send_json(200, rows, fresh + [("X-Total-Count", str(total))])
        found = [r for r in rows_of(user) if r["id"] == parts[1]] if len(parts) == 2 else []
        if not found:
            return self.send_json(404, {"error": "data not found"}, fresh)
        if method == "PUT" and parts[0] == "player":
            sent = json.loads(body or b"{}")
            for key in ("name", "scrobbleEnabled", "maxBitRate", "reportRealPath", "transcodingId"):
                if key in sent:
                    own(f"update player set {key} = ? where id = ?", (sent[key], parts[1]))
            return self.send_json(200, {"id": parts[1]}, fresh)
        if method != "GET":
            return self.send_json(405, {"error": "Method not allowed"}, fresh)
        row = found[0]
        if parts[0] == "album":
            row["tags"] = album_tags(row["id"])
        self.send_json(200, row, fresh)

    # -- shares and images, reached without credentials

    def share_page(self, parts):
        rows = own("select * from share where id = ?", (parts[0],)) if parts else []
        if not rows or (rows[0][5] and rows[0][5] < iso(time.time())):
            return self.send(404, b"This share does not exist or has expired.\n", "text/plain")
        share = share_object(self, rows[0][1], rows[0])
        if len(parts) > 1 and parts[1].isdigit() and int(parts[1]) < len(share["entry"]):
            query = urlencode([("u", share["username"]), ("p", "enc:" + USERS[share["username"]]["password"].encode().hex()),
                               ("c", "share"), ("v", "1.16.1"), ("id", share["entry"][int(parts[1])]["id"])])
            con = HTTPConnection("127.0.0.1", BACKEND_PORT, timeout=300)
            try:
                headers = {"Range": self.headers["Range"]} if self.headers.get("Range") else {}
                con.request("GET", f"/rest/stream?{query}", headers=headers)
                return self.pass_through(con.getresponse())
            finally:
                con.close()
        own("update share set visitCount = visitCount + 1, lastVisited = ? where id = ?", (iso(time.time()), parts[0]))
        items = "".join(f"<li>{html.escape(e.get('artist', ''))} – {html.escape(e.get('title', ''))}<br>"
                        f"<audio controls preload=none src='/share/{parts[0]}/{n}'></audio></li>"
                        for n, e in enumerate(share["entry"]))
        title = html.escape(share.get("description") or f"Shared by {share['username']}")
        page = f"<!doctype html><meta charset=utf-8><title>{title}</title><h1>{title}</h1><ol>{items}</ol>"
        self.send(200, page.encode(), "text/html; charset=utf-8")

    def image(self, url):
        cover, args = url.path.split("/")[2], dict(parse_qsl(url.query))
        user = args.get("u", "")
        expected = hmac.new(SECRET, f"{user}/{cover}".encode(), hashlib.sha256).hexdigest()[:32]
        if user not in USERS or not hmac.compare_digest(expected.encode(), args.get("sig", "").encode()):
            return self.send(403, b"Forbidden\n", "text/plain")
        query = urlencode([("u", user), ("p", "enc:" + USERS[user]["password"].encode().hex()), ("c", "image"),
                           ("v", "1.16.1"), ("id", cover), *([("size", args["size"])] if "size" in args else [])])
        con = HTTPConnection("127.0.0.1", BACKEND_PORT, timeout=60)
        try:
            con.request("GET", f"/rest/getCoverArt?{query}")
            self.pass_through(con.getresponse())
        finally:
            con.close()


if __name__ == "__main__":
    con = sqlite3.connect(OWN_DB)
    con.executescript(SCHEMA)
    if not con.execute("select value from secret").fetchone():
        con.execute("insert into secret values (?)", (secrets.token_bytes(32),))
        con.commit()
    SECRET = con.execute("select value from secret").fetchone()[0]
    con.close()
    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
