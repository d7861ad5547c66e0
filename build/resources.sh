#!/bin/bash
# Maven runs this in generate-sources, after the AARs are copied to target/aar: it puts each AAR's
# classes into target/classes, makes R and the resource apk with Debian's aapt, and writes the file
# through which Robolectric finds the manifest and the resources.
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
out=target
rm -rf $out/aar-unpacked $out/generated-sources/r
mkdir -p $out/classes/com/android/tools $out/generated-sources/r $out/aar-unpacked

res=()
packages=()
for aar in $out/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out/classes
  done
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r --custom-package ru.pelraro.search --extra-packages "$extra" \
  -F $out/resources.ap_
# The app keeps its own Manifest.java.
find $out/generated-sources/r -name Manifest.java -delete

cat > $out/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$out/resources.ap_
android_custom_package=ru.pelraro.search
EOF
