#!/usr/bin/python3
"""Stand-in for an internet radio station: an endless mp3 stream (a tone made with Debian's sox) that,
as a real station does, names its song in ICY metadata (the `icy-metaint` response header and a
`StreamTitle='Artist - Title';` block after every that many bytes) when the request asks for it with
`Icy-MetaData: 1`. The song named is one of the test music server's library.

Usage: server.py PORT ["Artist - Title"]   (default "Square Circle - Night Shift"); the stream is at
http://127.0.0.1:PORT/stream.
"""
import subprocess
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1])
TITLE = sys.argv[2] if len(sys.argv) > 2 else "Square Circle - Night Shift"
METAINT = 8192
AUDIO = subprocess.run(["sox", "-q", "-n", "-r", "44100", "-c", "2", "-t", "mp3", "-C", "128", "-",
                        "synth", "5", "sine", "523"], check=True, capture_output=True).stdout


def metadata_block():
    text = f"StreamTitle='{TITLE}';".encode()
    size = -(-len(text) // 16)
    return bytes([size]) + text.ljust(size * 16, b"\0")


class Station(BaseHTTPRequestHandler):
    def do_GET(self):
        icy = self.headers.get("Icy-MetaData") == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-name", "RenleVo test station")
        if icy:
            self.send_header("icy-metaint", str(METAINT))
        self.end_headers()
        at = 0
        try:
            while True:  # in real time: 128 kbit/s is 16000 bytes a second
                self.wfile.write((AUDIO[at:] + AUDIO)[:METAINT] + (metadata_block() if icy else b""))
                at = (at + METAINT) % len(AUDIO)
                time.sleep(METAINT / 16000)
        except (BrokenPipeError, ConnectionResetError):
            pass


ThreadingHTTPServer(("127.0.0.1", PORT), Station).serve_forever()
