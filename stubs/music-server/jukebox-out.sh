#!/bin/sh
# The test music server's jukebox output (supysonic's jukebox_command): plays FILE from OFFSET
# seconds on this machine's sound device, at the gain that setGain left in ./jukebox-gain (the
# server's folder); where there is none, waits out the rest of the track, so the jukebox's position
# and track changes keep real time.
# Usage: jukebox-out.sh FILE OFFSET
gain=$(cat jukebox-gain 2>/dev/null || echo 1)
if sox -q -n -d synth 0.01 sine 1 2>/dev/null; then exec sox -q -v "$gain" "$1" -d trim "$2"; fi
exec sleep "$(soxi -D "$1" | awk -v offset="$2" '{ print ($1 > offset) ? $1 - offset : 0 }')"
