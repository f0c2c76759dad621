#!/usr/bin/env bash
# Starts Piano Stars under Robolectric (Android's host here), prints the texts on the screen and
# saves a screenshot. Usage: ./start.sh [parent|map|lesson|song|songview|stickers|games] [query] [shot.png]
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dscreen="${1:-}" -Dquery="${2:-}" -Dshot="$(realpath -m "${3:-target/screen.png}")" \
  -DtrimStackTrace=false -Dsurefire.useFile=false
