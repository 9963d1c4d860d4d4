#!/usr/bin/env bash
# Links the app's, Capacitor's and every AndroidX AAR's resources with Debian's aapt: writes R.java
# for each package and the resource APK that Robolectric loads (target/test-config).
set -euo pipefail
cd "$(dirname "$0")/.."
manifest=${1:-src/main/AndroidManifest.xml}; res=${2:-src/main/res}; assets=${3:-src/main/assets}; out=${4:-target}
# Each AAR opens into target/aar/NAME; its classes join target/classes.
for file in target/aar-files/*.aar; do
  dir=target/aar/$(basename "$file" .aar)
  [ -d "$dir" ] && continue
  mkdir -p "$dir" target/classes && (cd "$dir" && jar xf "$OLDPWD/$file")
  # Debian's aapt knows ids only as <item type="id">.
  # Its framework-res.apk predates android:lStar, which is dropped here.
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"/d' -e 's# android:lStar="[^"]*"##g' {} +
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd target/classes && jar xf "$OLDPWD/$jar")
  done
done
rm -rf target/classes/META-INF
cap=node_modules/@capacitor/android/capacitor/src/main
args=(-S "$res"); packages=""
if [ "$res" = src/main/res ]; then args+=(-S "$cap/res"); packages=com.getcapacitor.android; fi
for aar in target/aar/*/; do
  [ -d "$aar/res" ] || continue
  args+=(-S "$aar/res")
  package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  packages="${packages:+$packages:}$package"
done
mkdir -p "$out/generated-sources/r" "$out/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${args[@]}" -A "$assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$manifest
android_merged_assets=$PWD/$assets
android_resource_apk=$PWD/$out/resources.ap_
PROPS
