#!/usr/bin/env bash
# Installs what the build needs, starts the lab server stand-in, runs the tests and stops it.
set -euo pipefail
cd "$(dirname "$0")"
packages="aapt android-framework-res unzip"
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get install -y $packages || { apt-get update && apt-get install -y $packages; }
fi
rm -rf .stub-server && mkdir .stub-server
python3 stubs/lab_server.py .stub-server > .stub-server/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
    grep -q listening .stub-server/server.log && break
    kill -0 $server || { cat .stub-server/server.log; exit 1; }
    sleep 0.2
done
mvn -B test "$@"
