#!/usr/bin/env python3
"""Stand-in for the app's statistics server (http://stats.example/newuserdata.php), which can't be had.

It listens on 127.0.0.1 and takes the start-up report's POST, sent to it directly or through it as the
app's HTTP proxy; it appends each report, decoded, as one line to FILE and answers 200 with a short
acknowledgement. Anything else gets 404.

Usage: python3 stubs/stats_server.py PORT FILE
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if urlsplit(self.path).path != "/newuserdata.php":
            return self.answer(404, "not found")
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        try:
            report = json.loads(body)
        except ValueError:
            report = dict(parse_qsl(body))
        with open(self.server.out, "a", encoding="utf-8") as out:
            out.write(json.dumps(report, ensure_ascii=False) + "\n")
        self.answer(200, "ok")

    def do_GET(self):
        self.answer(404, "not found")

    def answer(self, code, text):
        data = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.out = sys.argv[2]
    server.serve_forever()
