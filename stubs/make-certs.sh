#!/usr/bin/env bash
# Regenerates the stand-in servers' self-signed certificate (server.jks) and the trust store the JVM uses
# (truststore.jks), with every name in the hosts file in the certificate's SAN list. Password: changeit.
set -euo pipefail
cd "$(dirname "$0")"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' hosts)ip:127.0.0.1
rm -f server.jks truststore.jks server.cer
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname CN=stand-in \
  -ext "SAN=$san" -keystore server.jks -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore server.jks -storepass changeit -file server.cer
keytool -importcert -noprompt -alias server -file server.cer -keystore truststore.jks -storepass changeit
rm server.cer
