#!/usr/bin/env python3
"""Stand-in for Piano Stars' update server, which can't be had here.

Serves over HTTP on this machine what the app's updater reads:
  GET /app/version.json      -> {"name": ..., "build": ..., "apkUrl": "piano-stars-<build>.apk"}
  GET /app/piano-stars-<build>.apk -> a placeholder file (not a real APK)
Anything else is 404. The first line printed is the address to type into Parent Corner's
"Update address" field.

    python3 stubs/update-server.py [--port 8765] [--name 1.5] [--build 6]
"""
import argparse
import json
from http.server import HTTPServer, BaseHTTPRequestHandler

parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
parser.add_argument("--port", type=int, default=8765, help="0 picks a free port")
parser.add_argument("--name", default="1.5", help="version name offered")
parser.add_argument("--build", type=int, default=6, help="build number offered (the app is build 5)")
args = parser.parse_args()

apk_name = f"piano-stars-{args.build}.apk"
placeholder = (f"Placeholder for Piano Stars {args.name} (build {args.build}).\n" * 4096).encode()


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/app/version.json":
            body, kind = json.dumps({"name": args.name, "build": args.build, "apkUrl": apk_name}).encode(), "application/json"
        elif self.path == "/app/" + apk_name:
            body, kind = placeholder, "application/vnd.android.package-archive"
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = HTTPServer(("127.0.0.1", args.port), Handler)
print(f"http://127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
