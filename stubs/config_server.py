#!/usr/bin/env python3
"""Stand-in for the configuration server, the maker's back end, which can't be had here: answers
/api/config_endpoint.php?device_id=&version= from config.json with that device's overrides, or 304."""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/api/config_endpoint.php":
            return self.send_error(404)
        query = parse_qs(url.query)
        config = json.load(open(sys.path[0] + "/config.json"))
        if int(query.get("version", ["0"])[0]) >= config["version"]:
            self.send_response(304)
            return self.end_headers()
        config["device_overrides"] = config["device_overrides"].get(query.get("device_id", [""])[0], {})
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(config).encode())


HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
