#!/usr/bin/env bash
# Stand-in for the app's file server, which FileDownloadTask reads: a plain HTTP server on loopback over
# the Firebase Storage stand-in's folder (Debian's python3 http.server). Usage: bash stubs/file-server.sh [PORT]
cd "$(dirname "$0")/.."
mkdir -p target/storage
exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1 --directory target/storage
