#!/bin/bash
# Compile app + AAR resources with Debian's aapt into R.java (app + library packages) and a resource apk for Robolectric.
# usage: build/aapt.sh <basedir> <builddir>
set -euo pipefail
base=$1; out=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
S=(); PK=()
for m in $(find "$out/aar" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  case "$d" in "$out"/aar/androidx/*) continue;; esac   # AndroidX res clash with support-lib 28 res (attr formats)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S+=(-S "$d/res")
  [ -s "$d/R.txt" ] && PK+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${PK[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${S[@]}" \
  -I "$fw" -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.ap_"
# the app holds its own Manifest class (src/main/java/.../Manifest.java)
rm -f "$out/generated-sources/r/com/belmetor/money/make/cash/Manifest.java"
