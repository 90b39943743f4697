#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# copy-dependencies put in target/aars, puts their jars into the class output
# folders, and has Debian's aapt make cc.privarel.travel.R (plus the R classes of
# the AARs) and the resource APK that Robolectric loads.
set -euo pipefail
target=$1 gen=$2 apk=$3
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$gen"

res_args=() packages=()
unpack() { # aar, class folder
  local name dir
  name=$(basename "$1" .aar) dir="$target/aar/$(basename "$1" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
  done
  return 0
}
for aar in "$target"/aars/main/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$apk"
# Manifest.java is the first commit's own file: keep R only.
rm -f "$gen/cc/privarel/travel/Manifest.java"
