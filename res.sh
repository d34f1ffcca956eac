#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Unpacks the AAR and apklib libraries that Maven
# copied to target/archives, packages the app's res with every library's res into
# target/resources.ap_ with Debian's aapt, writes the libraries' R classes to target/gen (the app
# keeps its committed R.java), puts the AARs' classes on the class paths and tells Robolectric where
# the resources are.
set -euo pipefail
cd "$(dirname "$0")"
target=target
rm -rf "$target/libs" "$target/gen"
mkdir -p "$target/libs" "$target/gen" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
unpack() { # archive, classes destination
    local name dir
    name=$(basename "$1"); name=${name%.*}; name=${name%-*}
    dir="$target/libs/$name"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2"; fi
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for archive in "$target"/archives/main/*; do unpack "$archive" "$target/classes"; done
for archive in "$target"/archives/test/*; do [ -f "$archive" ] && unpack "$archive" "$target/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$target/gen" -F "$target/resources.ap_"
# The app's own R is the committed src/main/java/pl/zenvetia/subbr/R.java.
rm -f "$target/gen/pl/zenvetia/subbr/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=pl.zenvetia.subbr
EOF
