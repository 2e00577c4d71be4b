#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (cwd = project basedir).
#  - puts classes of every unpacked AAR into target/classes (so kotlinc, javac and surefire see them)
#  - runs aapt v1 once: R.java for the app + every AAR package, and target/resources.apk
#  - writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
T=$(realpath "$1"); FW=$2
AAR=$T/aar; GEN=$T/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
rm -rf "$AAR"; mkdir -p "$AAR"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AAR/$n"; (cd "$AAR/$n" && jar xf "$f")
done
# resources for API 30+ (material 1.6: values-v31/color-v31 -> @android:color/system_neutral1_1000) can't link against API-29 framework-res
rm -rf "$AAR"/*/res/*-v[3-9][0-9]
# AAR res were written by aapt2-era tooling; rewrite constructs aapt v1 rejects:
#  <id name="x"/>                        -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#  <attr format="float" name="android:y"/> -> <attr name="android:y"/>     ("Attribute android:y has already been defined")
find "$AAR" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
#  (last one: material 1.6 has <dimen name="m3_fab_corner_size">30%</dimen>: "Fraction types not allowed")
#  forward references "@id/x" to an id declared later ("@+id/x") -> "@+id/x" (aapt v1: "No resource found")
find "$AAR" -path '*/res/*/*.xml' ! -path '*/res/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
resargs=(); pkgs=()
for d in "$AAR"/*/; do
  d=${d%/}
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
  done
  if [ -d "$d/res" ]; then resargs+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
rm -rf "$T/classes/META-INF/MANIFEST.MF"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" --extra-packages "$extra" -F "$T/resources.apk"
set +x
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$T/resources.apk
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
PROPS
