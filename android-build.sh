#!/bin/bash
# Android build step, run by Maven before compiling: Debian's aapt makes R.java and the resource
# package that Robolectric loads, and the unpacked aars' jars go onto the classpath.
set -e
target=$1
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
# the project holds its own Manifest class
rm -f "$target/generated-sources/r/com/torsavia/hijikatakun/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.torsavia.hijikatakun
PROPS
for aar in "$target"/aar/*.aar; do
    mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "$aar")
done
for jar in "$target"/aar/*/classes.jar "$target"/aar/*/libs/*.jar; do
    case $jar in
        */monitor/*) (cd "$target/test-classes" && jar xf "$jar") ;;
        *) (cd "$target/classes" && jar xf "$jar") ;;
    esac
done
