#!/bin/bash
# Does for Maven what an Android build does with AARs: their classes go into target/classes, and
# their resources are linked with src/main/res into one resource APK, which Robolectric loads
# through com/android/tools/test_config.properties. Each AAR package gets its R class from that
# table; the project's own R classes are hand-written and keep their ids (src/main/res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes/com/android/tools $T/generated-sources/r
res=() packages=()
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $T/classes
  done
  if [ -d "$dir/res" ]; then
    # This aapt links against API 29: it reads neither <id name=...> nor the API 31 attribute
    # android:lStar, and resources for API 30 and later name attributes it does not have.
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$extra"
# The manifest package's R is the app's hand-written one.
rm -rf $T/generated-sources/r/com/fentazo
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
