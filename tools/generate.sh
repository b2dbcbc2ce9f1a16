#!/usr/bin/env bash
# Build step (generate-sources): unpacks the classes of the AARs that Maven copied to target/aar,
# generates both R classes with Debian's aapt, writes the resource apk and the test_config that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    unzip -o -q -d "$target/classes" "$aar" classes.jar
    unzip -o -q -d "$target/classes" "$target/classes/classes.jar" -x 'META-INF/*'
    rm "$target/classes/classes.jar"
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages net.mideren.filemanagerlib \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.mideren.filemanagerplus
PROPS
