#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs on the class path, links
# the resources with Debian's aapt (R classes for the app and for each library that reads its own R),
# writes Robolectric's test_config.properties and builds the native stand-in of the voice engine.
set -euo pipefail
java_home="$1"
base=$(pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r" "$t/native"

jars="$t/aar-jars"
unpack_classes() { # aar, destination; the AAR's jars stay in $jars until the next call
    rm -rf "$jars"
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$jars" 2>/dev/null || true
    for jar in "$jars"/classes.jar "$jars"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$t/classes"
    if [ "$(unzip -l "$aar" 'res/*' 2>/dev/null | grep -c ' res/')" -gt 0 ]; then
        unzip -q -o "$aar" 'res/*' -d "$t/aar-res/$name"
        # aapt v1 rejects <id name="x"/> without a body and format= on android: attributes.
        find "$t/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")\s+format="[^"]+"#\1#g' \
            -e 's#<attr format="[^"]+"\s+(name="android:[^"]+")#<attr \1#g' {} +
        res_args+=(-S "$t/aar-res/$name/res")
    fi
    pkg=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
    if [ -f "$jars/classes.jar" ] && [ "$(unzip -p "$jars/classes.jar" | grep -a -c "${pkg//.//}/R\\$" || true)" -gt 0 ]; then
        packages+=("$pkg")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] || unpack_classes "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.qwert.cn
PROPS

g++ -shared -fPIC -O2 -o "$t/native/libsoundtouch.so" "$base/stubs/soundtouch/soundtouch_jni.cpp" \
    -I"$java_home/include" -I"$java_home/include/linux" $(pkg-config --cflags --libs soundtouch)
