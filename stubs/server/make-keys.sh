#!/bin/sh
# Regenerates the StubServer's key (keystore.jks), the clients' trust store (truststore.jks) and
# trusted-certs.raw (the same certificate in the Dropbox SDK's pinned-CA resource format: 2-byte length,
# DER bytes, then a 0 length). All passwords: changeit. Needs keytool (JDK).
set -e
cd "$(dirname "$0")"
SAN=dns:www.notebooks-server.example,dns:api.dropboxapi.com,dns:content.dropboxapi.com,dns:www.googleapis.com
rm -f keystore.jks truststore.jks trusted-certs.raw stub.der
keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=StubServer test certificate" \
  -ext "SAN=$SAN" -keystore keystore.jks -storetype JKS -storepass changeit -keypass changeit
keytool -exportcert -alias stubserver -keystore keystore.jks -storepass changeit -file stub.der
keytool -importcert -noprompt -alias stubserver -file stub.der -keystore truststore.jks -storetype JKS -storepass changeit
len=$(wc -c < stub.der)
{ printf "\\$(printf %03o $((len / 256)))\\$(printf %03o $((len % 256)))"; cat stub.der; printf '\000\000'; } > trusted-certs.raw
rm stub.der
