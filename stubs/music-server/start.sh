#!/bin/sh
# Starts the test music server for RenleVo runs and tests, on one address (default
# http://127.0.0.1:4533, user demo, password demo). Installs nothing: it needs the Debian packages
# that .ci/packages.txt lists (supysonic, python3-waitress, sox, ...).
# On first start it makes the library (make-library.py), supysonic's config, database and user, and
# an API key; on each start it scans the library, then runs supysonic's daemon (scans, jukebox,
# watcher) and its web server on 127.0.0.1:RENLEVO_SUPYSONIC_PORT, and server.py in front of it.
# Settings: RENLEVO_SERVER_DIR (default /tmp/renlevo-music-server), RENLEVO_SERVER_PORT (4533),
# RENLEVO_SUPYSONIC_PORT (4534), RENLEVO_SERVER_USER (demo), RENLEVO_SERVER_PASSWORD (demo).
# stop.sh stops it.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
dir=${RENLEVO_SERVER_DIR:-/tmp/renlevo-music-server}
export RENLEVO_SERVER_PORT="${RENLEVO_SERVER_PORT:-4533}" RENLEVO_SUPYSONIC_PORT="${RENLEVO_SUPYSONIC_PORT:-4534}"
user=${RENLEVO_SERVER_USER:-demo}
password=${RENLEVO_SERVER_PASSWORD:-demo}
for pid in "$dir"/*.pid; do
  if [ -f "$pid" ] && kill -0 "$(cat "$pid")" 2>/dev/null; then
    echo "already running (stubs/music-server/stop.sh stops it)" >&2; exit 1
  fi
done
mkdir -p "$dir/cache"
/usr/bin/python3 "$here/make-library.py" "$dir/library"
cd "$dir"
if [ ! -f supysonic.db ]; then
  cat > supysonic.conf <<CONF
[base]
database_uri = sqlite:///$dir/supysonic.db
[webapp]
cache_dir = $dir/cache
mount_webui = no
[daemon]
socket = $dir/daemon.sock
jukebox_command = $here/jukebox-out.sh %path %offset
[transcoding]
transcoder_mp3_mp3 = sox -q -t mp3 %srcpath -t mp3 -C %outrate -
transcoder_flac_mp3 = sox -q -t flac %srcpath -t mp3 -C %outrate -
transcoder = sox -q %srcpath -t %outfmt -
decoder = sox -q %srcpath -t wav -
encoder_opus = opusenc --quiet --bitrate %outrate - -
default_transcode_target = mp3
CONF
  supysonic-cli user add "$user" -p "$password" >/dev/null
  supysonic-cli user setroles -A -J "$user" >/dev/null
  supysonic-cli folder add Music "$dir/library" >/dev/null
  /usr/bin/python3 -c 'import json, secrets, sys
json.dump({sys.argv[1]: {"password": sys.argv[2], "apiKey": secrets.token_hex(16)}}, open("users.json", "w"))' "$user" "$password"
fi
# supysonic keeps resized covers under the folder id, and a scan may number the folders anew: a
# cover kept from before would show on another album.
rm -rf cache/cache
supysonic-cli folder scan --foreground Music > scan.log 2>&1
rm -f daemon.sock
supysonic-daemon > daemon.log 2>&1 & echo $! > daemon.pid
supysonic-server -S waitress -h 127.0.0.1 -p "$RENLEVO_SUPYSONIC_PORT" > supysonic.log 2>&1 & echo $! > supysonic.pid
/usr/bin/python3 "$here/server.py" "$dir" > server.log 2>&1 & echo $! > server.pid
/usr/bin/python3 - "$RENLEVO_SERVER_PORT" "$user" "$password" <<'PY'
import json, sys, time, urllib.parse, urllib.request
url = f"http://127.0.0.1:{sys.argv[1]}/rest/ping?" + urllib.parse.urlencode(
    {"u": sys.argv[2], "p": sys.argv[3], "c": "start.sh", "v": "1.16.1", "f": "json"})
for _ in range(60):
    try:
        if json.load(urllib.request.urlopen(url))["subsonic-response"]["status"] == "ok":
            sys.exit(0)
    except OSError:
        pass
    time.sleep(0.5)
sys.exit("the server did not answer; see the logs in the server's folder")
PY
echo "music server: http://127.0.0.1:$RENLEVO_SERVER_PORT  user $user  password $password" \
  "API key $(/usr/bin/python3 -c 'import json; print(next(iter(json.load(open("users.json")).values()))["apiKey"])')  ($dir)"
