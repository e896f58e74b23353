#!/bin/bash
# Starts the app under Robolectric, its Android host here (README, "Start the app"): builds, then
# runs com.rendario.console.AppConsole, which reads the game's calls from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.rendario.console.AppConsole
