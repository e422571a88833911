#!/bin/sh
# Stands in for the licence servers' TLS certificate and the device's trust in it: makes, with keytool,
# a self-signed key pair for the host names in stubs/tls/hosts (OUTDIR/server.p12, read by
# stubs.server.LicenseServerStub through -Dstub.keystore) and a trust store holding only its
# certificate (OUTDIR/trust.p12, for -Djavax.net.ssl.trustStore). Both passwords: changeit.
# Usage: make-certs.sh OUTDIR   (does nothing when both files are already there)
set -e
out=${1:?usage: make-certs.sh OUTDIR}
pass=changeit
mkdir -p "$out"
if [ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ]; then
    exit 0
fi
rm -f "$out/server.p12" "$out/trust.p12" "$out/server.crt"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=rms.relay.example" \
    -ext "SAN=dns:rms.relay.example,dns:auth1.example,dns:auth2.example,dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$out/server.p12" -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass "$pass" -file "$out/server.crt"
keytool -importcert -noprompt -alias stub -file "$out/server.crt" \
    -storetype PKCS12 -keystore "$out/trust.p12" -storepass "$pass"
rm -f "$out/server.crt"
