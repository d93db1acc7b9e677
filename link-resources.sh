#!/usr/bin/env bash
# Maven's resource step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars (classes onto target/classes, res and assets beside them), links the app's,
# Capacitor's and every AAR's resources into one resource apk with Debian's aapt, generates R for
# every library package and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/r $T/assets
mkdir -p $T/aar $T/r $T/assets $T/classes $T/test-classes/com/android/tools
RES=(-S src/main/res -S $CAP/res) PACKAGES=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/assets/
  [ -d "$dir/res" ] || continue
  # aapt v1 doesn't know aapt2's short form of an id
  find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
  RES+=(-S "$dir/res")
  PACKAGES+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" -J $T/r -M src/main/AndroidManifest.xml \
  "${RES[@]}" -A $T/assets -I $T/android-all-14.jar -F $T/resources.ap_
# The committed R.java is the app's R; public.xml keeps its ids.
rm $T/r/fm/dharma1937/radio/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=fm.dharma1937.radio
EOF
# The stand-in's certificate for the app's host names, which the app's JVM trusts (stubs/).
[ -f stubs/stub.p12 ] || keytool -genkeypair -keystore stubs/stub.p12 -storepass changeit -alias stub -keyalg RSA \
  -validity 3650 -dname CN=radio.example -ext SAN=dns:radio.example,dns:records.example 2>/dev/null
