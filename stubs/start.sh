#!/usr/bin/env bash
# Starts the stand-in HMX server (stubs/org/galvono/hmx/stub/HmxStubServer.kt) and then the app under Robolectric
# with the device harness (stubs/org/galvono/hmx/stub/HmxDevice.kt), which takes commands from this terminal.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/test-classes:target/classes:target/androidx-monitor/classes.jar:$(cat target/classpath.txt)"
token=$(head -c 48 /dev/urandom | base64 -w0 | tr -d '/+=')
# The update the Updates screen finds: this build's manifest and resources as version 2.0, signed with the key of
# "the installed build" (made once under target/), and its latest.json.
mkdir -p target/downloads/android
apk=target/downloads/android/hmx-2.apk
aapt package -f --version-code 2 --version-name 2.0 --replace-version -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk -F $apk
[ -f target/signing.p12 ] || keytool -genkeypair -keystore target/signing.p12 -storepass hmxstub -alias hmx -keyalg RSA \
    -dname CN=HMX -validity 3650 > /dev/null 2>&1
keytool -exportcert -rfc -keystore target/signing.p12 -storepass hmxstub -alias hmx > target/signer.cer
jarsigner -keystore target/signing.p12 -storepass hmxstub $apk hmx > /dev/null
printf '{"schema":1,"package_name":"org.galvono.hmx.android","version_code":2,"version_name":"2.0","apk":"hmx-2.apk","size":%s,"sha256":"%s","min_sdk":26}\n' \
    "$(stat -c %s $apk)" "$(sha256sum $apk | cut -d' ' -f1)" > target/downloads/android/latest.json
java -cp "$cp" org.galvono.hmx.stub.HmxStubServer 0 "$token" target/downloads > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q "^Trust store" target/stub-server.log; do sleep 0.2; done
cat target/stub-server.log
java -cp "$cp" -Drobolectric.usePreinstrumentedJars=false -Dhmx.vpn.bind=127.0.0.1 -Dhmx.vpn.resolver=127.0.0.1:53 \
    -Dhmx.stub.signer=target/signer.cer $(sed -n 's/^Trust store: //p' target/stub-server.log) \
    org.junit.runner.JUnitCore org.galvono.hmx.stub.HmxDevice
