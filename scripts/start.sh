#!/usr/bin/env bash
# Starts the tracking-server stand-in with its sample data, then the app under Robolectric
# (example/RunApp.java), which logs in as the sample user, prints the texts on the screen it
# reaches and saves target/screen.png. PORT (8082) picks the server's port.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8082}
mvn -B -q test-compile
mvn -B -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.server.TrackingServer \
  -Dexec.args="$port stubs/server/sample-data.json" &
server=$!
trap 'kill $server' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 1; done
mvn -B -q surefire:test -Dtest=RunApp \
  -Durl="http://127.0.0.1:$port" -Demail=demo@exemplo.com -Dpassword=demo123
