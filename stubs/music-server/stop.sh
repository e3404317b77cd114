#!/bin/sh
# Stops the test music server that start.sh started (the processes named in its .pid files);
# with --clean also deletes its folder (library, databases, logs), so the next start begins anew.
dir=${RENLEVO_SERVER_DIR:-/tmp/renlevo-music-server}
for name in server supysonic daemon; do
  if [ -f "$dir/$name.pid" ]; then
    kill "$(cat "$dir/$name.pid")" 2>/dev/null
    rm -f "$dir/$name.pid"
  fi
done
if [ "${1:-}" = --clean ]; then rm -rf "$dir"; fi
