#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to
# target/aars (their classes into target/classes, their res for aapt), then runs Debian's aapt to make
# the R classes (target/generated-sources/r) and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
unpacked="$target/aar-unpacked"
mkdir -p "$target/classes" "$target/generated-sources/r" "$unpacked" "$base/src/main/res"
# surefire's java.io.tmpdir (pom argLine): each build keeps its temp files in its own target
mkdir -p "$target/tmp"
res_dirs=()
packages=(com.velledex.res com.velledex.client com.velledex.vpn.swf com.velledex.ui com.velledex.compat)
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$unpacked/$(basename "$aar" .aar)"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # aapt 1 rejects <id name="x"/> in values: write them as <item type="id" name="x"/>
    if [ -d "$dir/res" ]; then
      grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' || true
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_dirs+=(-S "$dir/res"); fi
  pkg=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
# assets: src/main/assets plus what the build puts in target/assets (odb-dex.jar)
mkdir -p "$target/assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
assets=(-A "$target/assets")
aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -I "$framework" \
  -F "$target/resources.ap_"
