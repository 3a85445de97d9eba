#!/usr/bin/env bash
# Compiles res/ with Debian's aapt2 and links it with the manifest into a resources apk for
# Robolectric, keeping every id that the committed R.java gives; writes the test_config.properties
# that Robolectric reads, and the stand-in server's certificate (stubs/server).
set -euo pipefail
cd "$(dirname "$0")"
out=target/android
mkdir -p "$out" target/test-classes/com/android/tools target/stubs

awk '/public static final class/ { type = $5 }
     match($0, /static final int [A-Za-z0-9_]+=0x7f[0-9a-f]+/) {
       split(substr($0, RSTART + 17, RLENGTH - 17), kv, "=")
       print "se.ralbevex.app:" type "/" kv[1] " = " kv[2] }' \
  src/main/java/se/ralbevex/app/R.java > "$out/stable-ids.txt"

rm -f "$out/res.zip"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids "$out/stable-ids.txt" \
  -o "$out/resources.apk" "$out/res.zip"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=se.ralbevex.app
PROPS

if [ ! -f target/stubs/truststore.p12 ]; then
  keytool -genkeypair -keystore target/stubs/keystore.p12 -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:www.svt.se,dns:api.texttv.nu,dns:www.config-server.example,dns:texttv.tv3.se,dns:texttv.tv4.se,dns:www.ceefax.tv
  keytool -exportcert -keystore target/stubs/keystore.p12 -storepass changeit -alias server \
    -file target/stubs/server.crt
  keytool -importcert -noprompt -keystore target/stubs/truststore.p12 -storetype PKCS12 \
    -storepass changeit -alias server -file target/stubs/server.crt
fi
