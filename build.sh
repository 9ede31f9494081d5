#!/usr/bin/env bash
# Run by Maven in generate-sources. Fetches Capacitor Android 6.2.1 from npm, unpacks the classes of
# the AARs that dependency:copy-dependencies left in target/aar, compiles every resource with
# Debian's aapt into target/resources.apk with R.java for Capacitor and each AAR, and makes the
# update-server stand-in's certificate and the hosts file that points its host at this machine.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

CAP=$T/capacitor/package/capacitor/src/main
if [ ! -d "$CAP" ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz)
fi

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
# aar/test holds every AAR; those not in aar/main are test-only and go to test-classes.
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  out=$T/classes
  [ -f "$T/aar/main/$name.aar" ] || out=$T/test-classes
  rm -rf "$dir" && mkdir -p "$dir" "$out" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ $out = $T/classes ]; then
    # aapt v1 does not know the <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

# Android 10's framework-res lacks android:lStar (API 31), which androidx core uses.
mkdir -p $T/lstar/res/values
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/attrs.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk

rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
# Its warnings that the framework has no entry for lStar are expected.
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$CAP/assets" -I $FRAMEWORK -I $T/lstar.apk -F $T/resources.apk -J $T/generated-sources/r 2> >(grep -v 0x01010647 >&2)
# src/main/java holds the app's own R.
rm $T/generated-sources/r/com/teltarel/deliveryadmin/R.java

if [ ! -f $T/update-server.p12 ]; then
  keytool -genkeypair -alias update-server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
    -ext SAN=dns:updates.example -keystore $T/update-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
fi
echo '127.0.0.1 updates.example' > $T/hosts
