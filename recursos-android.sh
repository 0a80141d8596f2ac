#!/usr/bin/env bash
# Build step run by Maven before compile: explodes each resolved AAR, copies its classes to the
# class path (test-only AARs to target/test-classes) and links the app's resources with the AARs'
# through aapt, which writes R for the app and for every library that has resources.
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD; t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
recursos=(-S src/main/res); paquetes=()
for aar in $(tr ':' ' ' < "$t/aars-test.txt"); do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  destino=$t/test-classes
  if grep -qF "$aar" "$t/aars.txt"; then destino=$t/classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$destino" && unzip -qo "$j"); fi
  done
  [ "$destino" = "$t/classes" ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    recursos+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    paquetes+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${recursos[@]}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
