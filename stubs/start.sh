#!/usr/bin/env bash
# Starts the stand-in HMX server (stubs/org/galvono/hmx/stub/HmxStubServer.kt) and then the app under Robolectric
# with the device harness (stubs/org/galvono/hmx/stub/HmxDevice.kt), which takes commands from this terminal.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/test-classes:target/classes:target/androidx-monitor/classes.jar:$(cat target/classpath.txt)"
token=$(head -c 48 /dev/urandom | base64 -w0 | tr -d '/+=')
mkdir -p target/downloads
java -cp "$cp" org.galvono.hmx.stub.HmxStubServer 0 "$token" target/downloads > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q "^Trust store" target/stub-server.log; do sleep 0.2; done
cat target/stub-server.log
java -cp "$cp" --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Dhmx.vpn.bind=127.0.0.1 -Dhmx.vpn.resolver=127.0.0.1:53 \
    -Dhmx.stub.downloads=target/downloads $(sed -n 's/^Trust store: //p' target/stub-server.log) \
    org.junit.runner.JUnitCore org.galvono.hmx.stub.HmxDevice
