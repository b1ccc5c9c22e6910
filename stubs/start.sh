#!/usr/bin/env bash
# The app's start: the backend stand-in, then the launcher activity under Robolectric as host
# (stubs/host/stubs/host/AppStart.java). Pictures need Robolectric's native graphics (x86_64).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=LEGACY
[ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
