#!/usr/bin/env bash
# Build step called by Maven (generate-sources): unpacks the library AARs that copy-dependencies
# left in target/aar-main and target/aar-test, packages the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_, writes the libraries' R classes, and writes the
# configuration that Robolectric reads.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

risorse=()
pacchetti=()
for tipo in main test; do
  destinazione=$t/classes
  [ "$tipo" = test ] && destinazione=$t/test-classes
  for aar in "$t/aar-$tipo"/*/*.aar; do
    d=$t/aar/$tipo/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$destinazione"
    done
    [ "$tipo" = main ] || continue
    pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither the <id name=".."/> shorthand nor the API 31 attribute android:lStar.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      risorse+=(-S "$d/res")
    fi
  done
done

extra=$(printf '%s\n' "${pacchetti[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 26 --target-sdk-version 33 \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${risorse[@]}" -A "$base/src/main/assets" \
  -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" --output-text-symbols "$t" \
  --extra-packages "$extra"
# The app's own R is src/main/java/it/dortalin/calcolatrice/R.java; aapt must have given the same ids.
rm "$t/generated-sources/r/it/dortalin/calcolatrice/R.java"
for id in "drawable icona_tile 0x7f070072" "drawable dortalin 0x7f070073" "mipmap icona 0x7f0c0000" \
  "string nomeapp 0x7f0d0081" "style Theme_Calcolatrice 0x7f0e010e" "xml file_paths 0x7f100000"; do
  grep -q "^int $id\$" "$t/R.txt" || { echo "id diverso da R.java: $id" >&2; exit 1; }
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=it.dortalin.calcolatrice
EOF
