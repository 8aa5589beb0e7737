#!/bin/bash
# Stand-in written for this project: makes the TLS key of the stand-in server (stubs/server) for
# the HTTPS names the app calls, and a trust store holding its certificate, which the tests' and
# the start's JVM use (-Djavax.net.ssl.trustStore). Run by the build; usage: make-keys.sh OUTDIR
set -e
out="$1"
[ -f "$out/trust.jks" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/standins.crt"
names="www.amigaremix.com remix.kwed.org www.hvsc.c64.org hvsc.de dir.xiph.org directory.shoutcast.com"
names="$names yp.shoutcast.com ftp.modland.com updates.example"
san=$(printf 'dns:%s,' $names)
keytool -genkeypair -noprompt -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit \
    -alias standins -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-ins" -ext "SAN=${san%,}" >/dev/null 2>&1
keytool -exportcert -keystore "$out/server.p12" -storepass changeit -alias standins -file "$out/standins.crt" >/dev/null 2>&1
keytool -importcert -noprompt -keystore "$out/trust.jks" -storetype JKS -storepass changeit \
    -alias standins -file "$out/standins.crt" >/dev/null 2>&1
