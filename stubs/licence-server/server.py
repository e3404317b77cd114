#!/usr/bin/env python3
"""Stand-in for the licence server (the License API that LemonSqueezyLicenses posts to).

It always refuses: activate, validate and deactivate each answer with an error, so no key
passes. HEAD / answers with a Date header, which LemonSqueezyLicenses.fetchServerDate reads.
Point the client at it through its baseUrl: http://127.0.0.1:PORT/v1/licenses
usage: python3 stubs/licence-server/server.py [PORT]   (default 8765)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

REASON = "This licence key was not accepted by the licence server."


class Handler(BaseHTTPRequestHandler):
    def do_HEAD(self):
        self.send_response(200)
        self.end_headers()

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        action = self.path.rstrip("/").rsplit("/", 1)[-1]
        if action not in ("activate", "validate", "deactivate"):
            self.send_error(404)
            return
        key = form.get("license_key", [""])[0]
        body = {
            "activated": False,
            "deactivated": False,
            "valid": False,
            "error": REASON if key else "The license key field is required.",
            "license_key": None,
            "instance": None,
            "meta": None,
        }
        data = json.dumps(body).encode("utf-8")
        self.send_response(400)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"licence server stand-in (refuses every key): http://127.0.0.1:{port}/v1/licenses", flush=True)
    server.serve_forever()
