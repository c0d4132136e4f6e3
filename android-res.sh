#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the
# .aar dependencies to target/aars. Needs the JDK (jar, keytool) and Debian's aapt and
# android-framework-res.
#  1. unpack each aar: classes.jar -> target/classes (so javac and surefire see it),
#     res/ + AndroidManifest.xml + R.txt -> target/aar/<name>/
#  2. aapt: R.java for our package and every aar package that has resources, and the resource apk
#  3. Robolectric's com/android/tools/test_config.properties (binary resources mode)
#  4. a self-signed TLS key store for the servers' host names and the JVM's trust store, and the
#     MQTT broker's config (a TLS listener on 127.0.0.1:8883 with that key)
set -euo pipefail
B=$(cd "$(dirname "$0")" && pwd)
T=$B/target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=(-S "$B/src/main/res")
pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  if [ -f "$d/classes.jar" ]; then
    (cd "$T/classes" && jar xf "$d/classes.jar")
  fi
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    pkgs+=("$pkg")
    # android.support.* resources clash with their androidx successors under aapt 1: only
    # their R class is made, from the androidx resources.
    case $pkg in android.support.*) continue ;; esac
    # aapt2-era <id name="x"/> is unknown to aapt 1
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$d/res")
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS

# TLS for the servers' host names (stubs/hosts points them at 127.0.0.1): a server key store (its
# key also in PEM for the broker) and the trust store the JVM is given with -Djavax.net.ssl.trustStore
tls=$T/tls
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  san=dns:new-tracking-api.tracker.example,dns:api.tracker.example,dns:maps.googleapis.com,dns:maps.tracker.example,dns:tracking.example,dns:mqtt.example,dns:localhost,ip:127.0.0.1
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=tracker.example -ext "SAN=$san" \
    -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -rfc -alias server -keystore "$tls/server.p12" -storepass changeit \
    -file "$tls/server.pem" 2>/dev/null
  keytool -importcert -noprompt -alias server -file "$tls/server.pem" \
    -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
  openssl pkcs12 -in "$tls/server.p12" -passin pass:changeit -nocerts -nodes -out "$tls/server.key" 2>/dev/null
fi
# started as root, the broker stays root so that it can read the key under this folder
cat > "$tls/mosquitto.conf" <<CONF
user root
allow_anonymous true
listener 8883 127.0.0.1
certfile $tls/server.pem
keyfile $tls/server.key
CONF
