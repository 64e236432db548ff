#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: unpacks the AARs and JARs that pom.xml copies to
# target/aar, compiles the app's, Capacitor's and the libraries' resources with Debian's aapt
# into the resource apk Robolectric reads and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --ignore-scripts --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes/com/android/tools target/generated-sources/r
args=() packages=com.getcapacitor.android
for lib in target/aar/*.jar; do unzip -qo "$lib" -d target/classes; done
# Robolectric's own AAR (aar/test) goes to the test classes only.
for aar in target/aar/*.aar target/aar/test/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [[ $aar == */test/* ]]; then
    unzip -qo "$dir/classes.jar" -d target/test-classes
    continue
  fi
  unzip -qo "$dir/classes.jar" -d target/classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] || continue
  # Three things Debian's aapt (framework-res of API 29) cannot read: <id/> items, folders for
  # API 31 and up, and the API 31 attribute android:lStar.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${args[@]}" \
  -A "$capacitor/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F "$out/resources.ap_"
# The app's R is the committed one.
rm target/generated-sources/r/ru/bratalio/drive/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=ru.bratalio.drive
PROPERTIES
