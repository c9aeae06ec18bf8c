#!/bin/bash
# The build's resource step (run by Maven at generate-sources): puts each unpacked AAR's classes
# on the class paths, makes R with Debian's aapt from src/main/res and the AARs' res, writes the
# resource package and the test_config.properties through which Robolectric finds them.
set -e
cd "$(dirname "$0")/.."
top=$(pwd)
out=target/generated-sources/r
mkdir -p target/classes "$out" target/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=com.stripe.android:unnamed
for aar in target/aar/*.aar; do
    d=${aar%.aar}
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qqo "$jar" -d target/classes || [ $? = 11 ]; }
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # androidx resources clash with the support library's attributes: keep them out of aapt
    case "$pkg" in androidx.*|"") continue ;; esac
    pkgs="$pkgs:$pkg"
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
    --extra-packages "$pkgs" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.avisbudget.driverplus.generic
PROPS
