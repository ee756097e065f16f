#!/usr/bin/env python3
"""Stand-in for the DrareTor backend's POST <endpoint>/v1/events, which can't be had here.

Serves on a loopback port with the app key and secret given at its start. It checks X-Mmp-Key and
X-Mmp-Signature (HMAC-SHA256 of "<X-Mmp-Timestamp>." plus the uncompressed body), gunzips a gzip
body, reads the batch and answers {"accepted": N, "rejected": M}. Each accepted event is printed
as one JSON line.
"""
import argparse, gzip, hashlib, hmac, json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--app-key", required=True)
    parser.add_argument("--secret", required=True)
    args = parser.parse_args()

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, payload):
            body = json.dumps(payload).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            if not self.path.rstrip("/").endswith("/v1/events"):
                return self.answer(404, {"error": "not found"})
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            try:
                if self.headers.get("Content-Encoding") == "gzip":
                    body = gzip.decompress(body)
            except OSError:
                return self.answer(400, {"error": "bad gzip body"})
            timestamp = self.headers.get("X-Mmp-Timestamp", "")
            expected = hmac.new(args.secret.encode(), timestamp.encode() + b"." + body, hashlib.sha256).hexdigest()
            if self.headers.get("X-Mmp-Key") != args.app_key or \
                    not hmac.compare_digest(self.headers.get("X-Mmp-Signature", ""), expected):
                return self.answer(401, {"error": "bad key or signature"})
            try:
                batch = json.loads(body)
                events = batch["events"]
                batch["appKey"], batch["sdk_version"]
            except (ValueError, KeyError, TypeError):
                return self.answer(400, {"error": "unreadable batch"})
            accepted = [event for event in events if isinstance(event, dict) and event.get("app_key") == args.app_key
                        and event.get("event_id") and event.get("name")]
            for event in accepted:
                print(json.dumps(event), flush=True)
            self.answer(200, {"accepted": len(accepted), "rejected": len(events) - len(accepted)})

        def log_message(self, format, *values):
            sys.stderr.write("backend: " + format % values + "\n")

    HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
