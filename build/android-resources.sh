#!/usr/bin/env bash
# Called by Maven (generate-sources): puts the AARs' classes on the class paths and makes every R
# and the resource package (target/app.ap_) with Debian's aapt, then writes Robolectric's test config.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/ax" "$T/generated-sources/r"
mkdir -p "$T/ax/main" "$T/ax/test" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# Main AARs go to target/classes, test-only AARs (all minus main) to target/test-classes.
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ -f "$T/aar/main/$name.aar" ]; then kind=main; else kind=test; fi
  unzip -qo "$aar" -d "$T/ax/$kind/$name"
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for jar in "$T/ax/$kind/$name"/classes.jar "$T/ax/$kind/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'module-info.class'
  done
done

# Debian's aapt (Android 10) rejects <id name=".."/> and the API 31 attribute android:lStar.
find "$T/ax" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d'

# The manifest Robolectric reads also declares ComponentActivity for createComposeRule().
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

res_args=(-S src/main/res)
packages=()
for dir in "$T"/ax/*/*; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" \
  -J "$T/generated-sources/r" -F "$T/app.ap_" --extra-packages "$extra"

mkdir -p src/main/assets
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=app.dratania
PROPS
