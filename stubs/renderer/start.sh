#!/bin/sh
# Starts Debian's gmediarender, a real UPnP/DLNA media renderer, on this machine, for --cast-scan,
# casting and the tests (Debian packages gmediarender, gstreamer1.0-plugins-base and -good).
# It plays into GStreamer's fakesink in real time (no sound card needed); RENLEVO_RENDERER_SINK
# names another GStreamer audio sink, e.g. autoaudiosink. It runs in the foreground; stop it with
# Ctrl-C or by its process id.
# Usage: start.sh [NAME] [PORT]   (defaults: "RenleVo Test Speaker", 49494)
name=${1:-RenleVo Test Speaker}
port=${2:-49494}
# The interface of the default route, where SSDP searches arrive.
iface=$(ip route show default 2>/dev/null | awk '{print $5; exit}')
exec gmediarender -f "$name" -u "renlevo-$port-$(hostname)" -p "$port" ${iface:+-I "$iface"} \
  --gstout-audiopipe "${RENLEVO_RENDERER_SINK:-fakesink sync=true}"
