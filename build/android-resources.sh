#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that maven-dependency-plugin copied to
# target/aars (classes into target/classes, resources beside them) and target/test-aars (classes
# into target/test-classes), compiles src/main/res with the AARs' resources through Debian's aapt into
# target/axon.ap_, writes the R classes (com.dorrerex.axon.activity.R, com.dorrerex.axon.R and
# each AAR's own), and tells Robolectric where the compiled app is.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools

res=(-S src/main/res)
packages=com.dorrerex.axon
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
for aar in $t/test-aars/*.aar; do
  unzip -q -o -p "$aar" classes.jar > $t/aar/test.jar
  unzip -q -o $t/aar/test.jar -d $t/test-classes -x 'META-INF/*'
done

# The tests read their fixtures from the app's assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$packages" -F $t/axon.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_resource_apk=$root/$t/axon.ap_
PROPS
