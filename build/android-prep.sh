#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test}
# into what a Maven build can use:
#   - each AAR's classes.jar (and libs/*.jar) unpacked into target/classes
#     (test-only AARs into target/test-classes), so javac, kotlinc and surefire see them;
#   - aapt: R.java for the app package and every library package that has R symbols,
#     and a resource package (resources.ap_) for Robolectric's binary resource mode;
#   - com/android/tools/test_config.properties on the test class path.
# Usage: android-prep.sh <project basedir> <build dir> <app package>
set -euo pipefail
BASE=$1; T=$2; PKG=$3
FW=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar/x; RGEN=$T/generated-sources/r
rm -rf "$X" "$RGEN"; mkdir -p "$X" "$RGEN" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=(); PKGS=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    [ "$scope" = main ] || continue
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$RGEN" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: $(ls "$T/aar/main" | wc -l) main AARs, ${#PKGS[@]} library R packages, $(( ${#RES_ARGS[@]} / 2 )) library res dirs"
