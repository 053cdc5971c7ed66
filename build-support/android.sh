#!/usr/bin/env bash
# Android build step that Maven has no plugin for: unpacks the AARs that maven-dependency-plugin copied
# (classes onto the class path, res/ for aapt) and runs Debian's aapt to make R and the resource package
# that Robolectric reads.  Usage: android.sh <project dir> <framework-res.apk> [<build dir>]
set -euo pipefail
base=$1 fwres=$2 t=${3:-$1/target}
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=() pkgs=()
for a in "$t"/aars-all/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar/$n
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
  dest=$t/classes
  [ -f "$t/aars/$n.aar" ] || dest=$t/test-classes   # test-scope AARs (androidx.test:monitor)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest"
  done
  if [ -f "$t/aars/$n.aar" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# data-binding layouts (<layout>/<data>/@{...}) become plain tagged layouts that aapt can read
res=$t/res
python3 "$base/build-support/databinding.py" "$base/src/main/res" "$res"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$res" "${res_args[@]}" "${assets[@]}" -I "$fwres" ${extra:+--extra-packages "$extra"} -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.torlavel.challenge
PROPS
