#!/usr/bin/env bash
# Android resources without the Android SDK, using Debian's aapt (apt-get install aapt android-framework-res unzip).
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs to target/aars/<scope>/<artifactId>.aar.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/target
rm -rf "$B/aapt-gen" && mkdir -p "$B/aapt-gen" "$B/classes" "$B/test-classes/com/android/tools"

res=(-S src/main/res) pkgs=()
for a in "$B"/aars/*/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  out=$B/classes; [[ $a == */test/* ]] && out=$B/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [[ $a == */test/* ]] && continue
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml   # aapt 1 predates the <id> tag
  fi
  # library code reads <package>.R.* fields: generate an R for every AAR whose R.txt declares symbols
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$B/resources.ap_" -J "$B/aapt-gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# The app's R.java is committed (ids pinned by res/values/public.xml): check what aapt made of it, then drop aapt's copy.
gen=$B/aapt-gen/com/dalnevex/bible/R.java
while read -r t n v; do
  g=$(sed -n "/ class $t {/,/^    }/s/.* int $n=\(0x[0-9a-f]*\);/\1/p" "$gen")
  [ -z "$g" ] || [ "$((g))" = "$v" ] || { echo "R.$t.$n=$v but aapt assigned ${g:-nothing}: fix res/values/public.xml" >&2; exit 1; }
done < <(awk '/class [a-z]+ *\{/{t=$(NF-1)} match($0,/int [A-Za-z0-9_]+ *= *[0-9]+/){split(substr($0,RSTART+4,RLENGTH-4),a,/ *= */); print t, a[1], a[2]}' \
         src/main/java/com/dalnevex/bible/R.java)
rm "$gen"
javac -nowarn -d "$B/classes" $(find "$B/aapt-gen" -name R.java)

# Robolectric's build-system API (RobolectricTestRunner reads /com/android/tools/test_config.properties).
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.dalnevex.bible
PROPS
