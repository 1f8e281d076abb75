#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with the postcard server stand-in
# (a static file server over stubs/postcards on 127.0.0.1:8642) running beside it.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
python3 -m http.server 8642 --bind 127.0.0.1 --directory stubs/postcards >target/postcard-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -q exec:exec
