#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the library AARs' classes on the class path, makes R and the
# resource apk with Debian's aapt, and lays out the settings that point the code's fixed hosts at the
# stand-ins (stubs/) on this machine: a hosts file and a self-signed certificate with its trust store.
# usage: android.sh <build dir> <stand-in address>
set -euo pipefail
T=$1 IP=$2
B=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/aapt" "$T/standin"

RES=() PKGS=()
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] || unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$T"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "${aar%.aar}-classes.jar"
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$T/generated-sources/aapt" -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" \
  -A "$B/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$T/aapt/resources.ap_"

S=$T/standin
HOSTS=$(grep -v '^#' "$B/build/standin-hosts" | xargs)
printf '127.0.0.1 localhost\n%s %s\n' "$IP" "$HOSTS" > "$S/hosts"
if [ ! -f "$S/server.jks" ] || [ "$(cat "$S/san" 2>/dev/null)" != "$HOSTS" ]; then
  rm -f "$S/server.jks" "$S/trust.jks"
  SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=${SAN%,}" -keystore "$S/server.jks" -storetype JKS -storepass standin -keypass standin 2>/dev/null
  keytool -exportcert -rfc -alias server -keystore "$S/server.jks" -storepass standin > "$S/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias server -file "$S/server.pem" -keystore "$S/trust.jks" \
    -storetype JKS -storepass standin 2>/dev/null
  echo "$HOSTS" > "$S/san"
fi
