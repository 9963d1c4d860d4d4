#!/usr/bin/env bash
# Runs a command (mvn ...) against the stand-in server (stubs/server.py): makes a CA and a server
# certificate for the six host names, a trust store holding the CA and a hosts file mapping the
# names to the server (all under target/stubs), starts the server on 127.0.0.1:443 (or the next
# free loopback address when another run holds it), runs the command with -DstubArgLine=... (hosts
# file and trust store for the test JVM) and stops the server.
# Usage: bash stubs/run.sh mvn -B test
set -euo pipefail
cd "$(dirname "$0")/.."
out="$PWD/target/stubs"
names="api.weather.gov radar-service.example radar-tiles.example widgets-api.example updates.example reports.example"
pw=stand-in
mkdir -p "$out"
if [ ! -f "$out/server.crt" ] || ! openssl x509 -checkend 86400 -noout -in "$out/server.crt" >/dev/null; then
  rm -f "$out"/*.crt "$out"/*.key "$out"/*.p12
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=HookScan stand-in CA" \
    -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
    -keyout "$out/ca.key" -out "$out/ca.crt" 2>/dev/null
  san=$(for n in $names; do printf 'DNS:%s,' "$n"; done)
  openssl req -newkey rsa:2048 -nodes -subj "/CN=api.weather.gov" -keyout "$out/server.key" -out "$out/server.csr" 2>/dev/null
  printf 'subjectAltName=%s\nextendedKeyUsage=serverAuth\nbasicConstraints=CA:FALSE\n' "${san%,}" > "$out/server.ext"
  openssl x509 -req -in "$out/server.csr" -CA "$out/ca.crt" -CAkey "$out/ca.key" -CAcreateserial -days 30 \
    -extfile "$out/server.ext" -out "$out/server.crt" 2>/dev/null
  keytool -importcert -noprompt -alias stand-in-ca -file "$out/ca.crt" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass "$pw" >/dev/null 2>&1
fi
rm -f "$out/address"
python3 stubs/server.py "$out/server.crt" "$out/server.key" 443 > "$out/address" 2> "$out/server.log" &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
# Waits until the server completes a TLS handshake for one of the names (10 s at most).
for _ in $(seq 50); do
  address=$(head -n1 "$out/address" 2>/dev/null || true)
  [ -n "$address" ] && python3 -c 'import socket, ssl, sys
ssl.create_default_context(cafile=sys.argv[1]).wrap_socket(
    socket.create_connection((sys.argv[2], 443), 1), server_hostname="api.weather.gov").close()' \
    "$out/ca.crt" "$address" 2>/dev/null && ready=1 && break
  kill -0 "$server" 2>/dev/null || { cat "$out/server.log" >&2; exit 1; }
  sleep 0.2
done
[ -n "${ready:-}" ] || { echo "stand-in server did not start" >&2; cat "$out/server.log" >&2; exit 1; }
printf '127.0.0.1 localhost %s\n%s %s\n' "$(hostname)" "$address" "$names" > "$out/hosts"
"$@" "-DstubArgLine=-Djdk.net.hosts.file=$out/hosts -Djavax.net.ssl.trustStore=$out/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pw"
