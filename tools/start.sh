#!/usr/bin/env bash
# Starts the app: starts the server stand-in (stubs/campus/CampusStub.java) on a free localhost port,
# builds the app, launches MainActivity under Robolectric pointed at that server (campus.server),
# prints the texts of the first screen and the app's network self-check, and saves the screen as
# target/first-screen.png. CODE NAME, if given, are the release the stand-in offers as the update.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
java stubs/campus/CampusStub.java 0 "$@" >"$log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true; rm -f "$log"' EXIT
for _ in $(seq 1 100); do grep -q listening "$log" && break; sleep 0.2; done
server=$(grep -o 'http://[0-9.:]*' "$log")
echo "server stand-in at $server"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false -Dcampus.server="$server"
