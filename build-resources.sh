#!/bin/bash
# Run by Maven (antrun, generate-sources) after the AAR dependencies were copied to target/aar.
# Unpacks each AAR: its classes go to target/classes, its resources join the app's. Debian's
# aapt then links them all against the framework: R.java of the app and of every AAR package into
# target/generated-sources/r, and the resource table into target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
res=()
packages=()
for aar in target/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -J target/generated-sources/r \
    -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
