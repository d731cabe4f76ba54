#!/usr/bin/env bash
# Starts the app under Robolectric, its host here, from the launcher entry of its manifest, with the
# statistics server stand-in on this machine. Commands come one a line on standard input (README).
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/host-classpath.txt ] || [ -n "$(find src stubs scripts pom.xml -newer target/host-classpath.txt | head -1)" ]; then
    mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
        -Dmdep.outputFile=target/host-classpath.txt >&2 </dev/null
fi
port=${STATS_PORT:-18777}
python3 stubs/stats_server.py "$port" target/stats-reports.txt </dev/null &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "target/test-classes:target/classes:$(cat target/host-classpath.txt)" \
    com.example.changevoice.host.ConsoleHost
