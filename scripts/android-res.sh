#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes into the class folders) and compiles the app's
# resources with the AARs' ones through aapt into R.java and target/resources.ap_.
set -euo pipefail
target=$1 base=$2 framework=$3
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() pkgs=()
for kind in main test; do
  out=classes; [ "$kind" = test ] && out=test-classes
  for f in "$target/aars-$kind"/*.aar; do
    [ -e "$f" ] || continue
    d="$target/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$target/$out" -x 'META-INF/*'
    if [ "$kind" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
