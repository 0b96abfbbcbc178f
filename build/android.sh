#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the resources with Debian's aapt (run by Maven
# in generate-sources, after dependency:copy-dependencies has put the AARs in target/aar-files).
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-res target/assets target/generated-sources/aapt
mkdir -p target/classes target/test-classes/com/android/tools target/aar-res target/generated-sources/aapt target/assets
res=(-S "$capacitor/res")
packages=()
for aar in target/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  work=target/aar-res/$name
  unzip -qo "$aar" -d "$work" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
  for jar in "$work"/classes.jar "$work"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d target/classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  if [ -d "$work/res" ]; then
    # aapt1 reads neither <id name="x"/> nor core's API 31 android:lStar attribute.
    { grep -rlE '<id name=|android:lStar' "$work/res" || true; } | xargs -r sed -i \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g'
    res+=(-S "$work/res")
  fi
done
cp -r src/main/assets/. "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" -A target/assets \
  -J target/generated-sources/aapt --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
# The API stand-in's key (stubs/ApiServer.java); the test JVM also trusts it.
[ -f target/stub-api.p12 ] || keytool -genkeypair -alias api -keyalg EC -dname CN=api.service.example \
  -ext SAN=dns:api.service.example -validity 3650 -storetype PKCS12 -keystore target/stub-api.p12 \
  -storepass zalsazo-stub -keypass zalsazo-stub 2>/dev/null
