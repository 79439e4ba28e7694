#!/usr/bin/env bash
# Run by pom.xml in generate-sources: unpacks the AARs' classes onto the class paths and links the
# app's resources with the libraries' through Debian's aapt, for the build and for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
a=$t/android
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$a" "$t/generated-sources/r"
mkdir -p "$a/aar" "$a/assets" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for f in "$t"/aar/test/*.aar; do
  n=$(basename "$f" .aar)
  d=$a/aar/$n
  unzip -qo "$f" -d "$d"
  out=$t/test-classes
  [ -e "$t/aar/main/$n.aar" ] && out=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -e "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
    # aapt v1 does not take the <id name="x"/> shorthand.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
cp -r "$cap/assets/." src/main/assets/. "$a/assets/"
# Every -S after the first overlays the ones before it, so the app's own res comes last.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -S "$cap/res" -S src/main/res -A "$a/assets" \
  -F "$a/resources.ap_" -J "$t/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$a/resources.ap_
android_custom_package=com.obsanix.app
PROPS
