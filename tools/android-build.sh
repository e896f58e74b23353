#!/bin/bash
# Android build steps Maven has no plugin for here (run by exec-maven-plugin in generate-sources):
# R classes and the resource APK made by Debian's aapt, the AARs' classes.jar unpacked onto the
# class path, and the file that tells Robolectric where the app's resources are.
# Argument: the local Maven repository.
set -euo pipefail
repo="$1"
cd "$(dirname "$0")/.."
base="$(pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
aapt package -f -m \
    -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -I "$framework" \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages com.rendario.totalfootball:com.rendario.galabasesdk:com.rendario.galabasesdk.utils:com.rendario.galarecord

unpack() { # unpack <aar path in the repository> <classes directory>
    local aar="$repo/$1"
    local mark="$2/.unpacked-$(basename "$aar")"
    [ -f "$mark" ] && return
    unzip -p "$aar" classes.jar > target/aar-classes.jar
    unzip -o -q target/aar-classes.jar -d "$2" -x 'META-INF/*'
    rm target/aar-classes.jar
    touch "$mark"
}
unpack androidx/core/core/1.13.1/core-1.13.1.aar target/classes
unpack com/guolindev/permissionx/permissionx/1.8.1/permissionx-1.8.1.aar target/classes
unpack com/google/android/gms/play-services-tasks/18.2.0/play-services-tasks-18.2.0.aar target/classes
unpack com/google/android/gms/play-services-basement/18.4.0/play-services-basement-18.4.0.aar target/classes
unpack androidx/test/monitor/1.7.2/monitor-1.7.2.aar target/test-classes

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.rendario.totalfootball.global
PROPS
