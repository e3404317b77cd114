#!/bin/sh
# Stops the test music server that start.sh started (the processes named in its .pid files) and
# waits for them to end; with --clean also deletes its folder (library, databases, logs), so the
# next start begins anew.
dir=${RENLEVO_SERVER_DIR:-/tmp/renlevo-music-server}
pids=""
for name in server supysonic daemon; do
  if [ -f "$dir/$name.pid" ]; then
    pids="$pids $(cat "$dir/$name.pid")"
    rm -f "$dir/$name.pid"
  fi
done
for pid in $pids; do kill "$pid" 2>/dev/null; done
for pid in $pids; do
  for _ in 1 2 3 4 5 6 7 8 9 10; do kill -0 "$pid" 2>/dev/null && sleep 0.5; done
done
if [ "${1:-}" = --clean ]; then rm -rf "$dir"; fi
