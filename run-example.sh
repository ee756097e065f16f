#!/usr/bin/env bash
# The start: runs the backend stand-in (stubs/backend.py) on loopback, the example host app
# (DrareTorExample, under Robolectric) against it, shows what the backend received, and stops it.
set -euo pipefail
cd "$(dirname "$0")"
port="${EXAMPLE_PORT:-8787}"
received="$(mktemp)"
python3 stubs/backend.py --port "$port" --app-key example-app --secret example-secret >"$received" 2>/dev/null &
backend=$!
trap 'kill "$backend" 2>/dev/null; rm -f "$received"' EXIT
mvn -q test -Dtest=DrareTorExample -Dsurefire.failIfNoSpecifiedTests=false \
    -Dexample.endpoint="http://127.0.0.1:$port"
echo "--- the backend received:"
cat "$received"
