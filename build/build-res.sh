#!/usr/bin/env bash
# Explodes the AAR dependencies that maven-dependency-plugin copied, puts their classes on the
# class path (target/classes for compile/runtime AARs, target/test-classes for test-only AARs),
# runs Debian's aapt (v1) over the app's res + every AAR's res to generate R.java (app package plus
# every AAR's package via --extra-packages) and the resources apk, and writes Robolectric's
# com/android/tools/test_config.properties.
# Usage: build/build-res.sh <project basedir>   (called by exec-maven-plugin in generate-sources)
set -euo pipefail

BASE=$(cd "${1:-.}" && pwd)
T=$BASE/target
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS_ALL=$T/aars/all        # every AAR dependency, any scope (copy-dependencies, includeTypes=aar)
AARS_MAIN=$T/aars/main      # compile+runtime scope AARs only
EXPLODED=$T/aars/exploded
GEN=$T/generated-sources/aapt
APK=$T/resources.ap_
TEST_CONFIG=$T/test-classes/com/android/tools/test_config.properties

command -v aapt >/dev/null || { echo "build-res.sh: aapt not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "build-res.sh: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$T/classes" "$T/test-classes" "$(dirname "$TEST_CONFIG")"

# unzip if present (fast), else the JDK's jar tool
extract() { # extract <zip> <into dir>
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

lib_res=()   # res dirs of the AARs, in -S order after the app's
pkgs=()      # their manifest packages, for --extra-packages
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

shopt -s nullglob
for aar in "$AARS_ALL"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  mkdir -p "$dir"
  extract "$aar" "$dir"
  if [ -e "$AARS_MAIN/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then extract "$jar" "$dest"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    lib_res+=("$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ -s "$dir/R.txt" ]; then
    pkgs+=("$pkg")
  fi
done

# aapt v1 rejects an attr defined (enum/flag/format) in two res dirs (support 28 + androidx 1.0): dedupe
java "$BASE/build/ResDedup.java" "$RES" "${lib_res[@]}"

res_args=(-S "$RES")
for r in "${lib_res[@]}"; do res_args+=(-S "$r"); done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
  extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi
asset_args=()
[ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")

aapt package -f -m --auto-add-overlay \
  -J "$GEN" \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  -F "$APK" \
  "${extra[@]}"

cat > "$TEST_CONFIG" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_merged_assets=$ASSETS
android_custom_package=$app_pkg
PROPS

echo "build-res.sh: $(ls "$AARS_ALL" | wc -l) AARs, ${#lib_res[@]} AAR res dirs linked, R for: $app_pkg ${pkgs[*]:-}"
