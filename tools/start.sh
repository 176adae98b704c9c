#!/usr/bin/env bash
# Starts the app: builds it, launches MainActivity under Robolectric (its host here), prints the
# texts of the first screen and saves it as target/first-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
