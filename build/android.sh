#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: takes the AARs and JARs of build/libraries.txt (the
# closure of Capacitor's dependencies and core-splashscreen, each without its own, as their POMs do
# not resolve in Maven) from Maven Central to target/aar, unpacks them, and compiles the app's,
# Capacitor's and the libraries' resources with Debian's aapt into the resource apk Robolectric
# reads and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --ignore-scripts --no-audit --no-fund
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/android
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes/com/android/tools target/generated-sources/r
args=() packages=com.getcapacitor.android
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>drive</groupId><artifactId>libraries</artifactId><version>1</version><dependencies>'
  while IFS=: read -r group artifact version type; do
    echo "<dependency><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>${type:-jar}</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < build/libraries.txt
  echo '</dependencies></project>'
} > target/libraries.xml
mvn -q -B -f target/libraries.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$PWD/target/aar"
# Robolectric's own AAR (aar/test) goes to the test classes only.
mkdir -p target/aar/test
mv target/aar/monitor-*.aar target/aar/test/
for lib in target/aar/*.jar; do unzip -qo "$lib" -d target/classes; done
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
