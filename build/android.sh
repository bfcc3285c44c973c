#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): puts the AARs' classes on the class paths,
# builds the Android resources with Debian's aapt, and writes Robolectric's test config.
#   android.sh main [DIR]  unzip main AARs into DIR/classes, make R and DIR/resources.ap_
#   android.sh test [DIR]  unzip test-only AARs into DIR/test-classes
# DIR is Maven's build directory (target by default).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=${2:-target}
unpack() { # $1 aar dir, $2 classes dir
  mkdir -p "$2" "$t/aar"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar)
    [ -d "$t/aar/$n" ] || unzip -qo "$a" -d "$t/aar/$n"
    for j in "$t/aar/$n/classes.jar" "$t/aar/$n"/libs/*.jar; do
      [ -e "$j" ] && { unzip -qqo "$j" -d "$2" || [ $? -eq 11 ]; }
    done
  done
  return 0
}
if [ "$1" = test ]; then
  for a in "$t/aars/test"/*.aar; do [ -e "$t/aars/main/$(basename "$a")" ] && rm -f "$a"; done
  unpack "$t/aars/test" "$t/test-classes"
  exit 0
fi
unpack "$t/aars/main" "$t/classes"
res=(-S src/main/res)
pkgs=()
for d in "$t/aar"/*/; do
  n=$(basename "$d")
  [ -e "$t/aars/main/$n.aar" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ]; then
    out="$t/aar-res/$n"
    if [ ! -d "$out" ]; then
      mkdir -p "$out" && cp -r "$d/res/." "$out/"
      find "$out" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    fi
    res+=(-S "$out")
  fi
done
mkdir -p "$t/generated-sources/r"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# Debian's framework-res predates API 31's android:dataExtractionRules and API 34's foreground service types.
mkdir -p "$t/aapt" && sed -e '/android:dataExtractionRules/d' -e 's/ *android:foregroundServiceType="[^"]*"//' \
  src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$t/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -m \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$(cd "$t" && pwd)/resources.ap_
android_custom_package=com.obvato.phone
P
