#!/usr/bin/env bash
# Android part of the Maven build (no Android SDK here). Unpacks the AARs that Maven copied to
# target/aar, puts their classes where javac and the tests find them (test-only AARs with the
# tests), links the app's res with theirs through Debian's aapt into R.java and the resource apk,
# and tells Robolectric where the app's manifest, assets and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
res=()
packages=()
for scope in compile test; do
    [ "$scope" = compile ] && classes=$t/classes || classes=$t/test-classes
    mkdir -p "$classes"
    for aar in "$t/aar/$scope"/*.aar; do
        dir=$t/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        if [ "$scope" = compile ] && [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
        fi
    done
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.tordazo.android.radioplayerkidsfm
PROPS
