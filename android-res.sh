#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir).
# Inputs : target/aar/main/*.aar (compile+runtime AARs), target/aar/test/*.aar (all AARs incl. test scope)
#          src/main/AndroidManifest.xml, src/main/res, src/main/assets, src/main/db/songsdata.sql
# Outputs: AAR classes.jar (+ libs/*.jar)  -> target/classes (test-only AARs -> target/test-classes)
#          R.java for the app (full) + small R.java per library package -> target/generated-sources/r
#          resources apk (resources.arsc + compiled xml + assets)    -> target/android/resources.ap_
#          Robolectric build-system config -> target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
B=$(pwd)
T=$B/target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$B/src/main/AndroidManifest.xml
APP_PKG=${1:-$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)}   # arg 1: the app's namespace
[ -n "$APP_PKG" ] || { echo "no package: give the namespace as argument or package=\"...\" in $MANIFEST" >&2; exit 1; }
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/aar-res" "$T/generated-sources/r" "$T/android"
mkdir -p "$T/aars" "$T/generated-sources/r" "$T/android" "$T/classes" "$T/test-classes/com/android/tools"
if ! grep -q 'package="' "$MANIFEST"; then   # AGP-8 style manifest (namespace in build.gradle): aapt v1 needs it
  sed "0,/<manifest /s//<manifest package=\"$APP_PKG\" /" "$MANIFEST" > "$T/android/AndroidManifest.xml"
  MANIFEST=$T/android/AndroidManifest.xml
fi
: > "$T/aars/shipped-R.txt"

unpack_classes() { # aar-dir dest
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2" -x 'META-INF/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]  # 11: nothing excluded
    unzip -Z1 "$j" | { grep -E '(^|/)R\.class$' || true; } >> "$T/aars/shipped-R.txt"
  done
}

RES_ARGS=(-S "$B/src/main/res")   # first -S wins on duplicates: app res first
PAIRS=()
for aar in "$T"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar); d=$T/aars/$n
  mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    PAIRS+=("$d/res:$T/aar-res/$n"); RES_ARGS+=(-S "$T/aar-res/$n")
  fi
done
for aar in "$T"/aar/test/*.aar; do   # e.g. androidx.test:monitor from Robolectric
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar)
  [ -d "$T/aars/$n" ] && continue
  d=$T/aars/test-$n; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  unpack_classes "$d" "$T/test-classes"
done

# aapt2-built AAR res -> aapt v1 / API-29 framework compatible copies (see aar-res-compat.py)
python3 "$B/aar-res-compat.py" "$FRAMEWORK" "$T/aar-res/_compat" ${PAIRS[@]+"${PAIRS[@]}"}
RES_ARGS+=(-S "$T/aar-res/_compat")

# the bundled database songsdata is made from its SQL script, so no opaque database file is tracked
rm -rf "$T/assets"; mkdir -p "$T/assets/databases"
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$T/assets/"
python3 -c 'import sqlite3, sys; db = sqlite3.connect(sys.argv[2]); db.executescript(open(sys.argv[1]).read()); db.close()' \
  "$B/src/main/db/songsdata.sql" "$T/assets/databases/songsdata"
ASSETS=(-A "$T/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_ARGS[@]}" ${ASSETS[@]+"${ASSETS[@]}"} -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"

# library R classes: only the fields their bytecode (or src/) reads, values from the app's merged R
python3 "$B/aar-res-compat.py" --r-classes "$T/classes" "$T/generated-sources/r" "$APP_PKG" "$T/aars/shipped-R.txt" "$B/src"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
