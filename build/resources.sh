#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied and makes R and the resource apk with aapt.
# Usage: resources.sh BUILD_DIR LOCAL_REPOSITORY   (Maven runs it in generate-sources)
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
out=$1
work=$out/aar
mkdir -p "$work" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/assets"

res_args=()
packages=()

unjar() { # jar, folder; a jar may hold nothing but META-INF (unzip's 11)
    unzip -qq -o "$1" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
}

unpack() { # AAR, class folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unjar "$dir/classes.jar" "$2"
    fi
    for jar in "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unjar "$jar" "$2"
        fi
    done
}

for aar in "$out"/aars/main/*.aar; do
    unpack "$aar" "$out/classes"
    dir=$work/$(basename "$aar" .aar)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages+=("$package")
    # androidx attributes clash with those of the support library: their resources stay out
    if [ -d "$dir/res" ] && [[ $(basename "$aar") != androidx.* ]]; then
        res_args+=(-S "$dir/res")
    fi
done
for aar in "$out"/aars/test/*.aar; do
    unpack "$aar" "$out/test-classes"
done

# AMap's map needs the assets of its jar
jar=$(find "$2/com/amap/api/3dmap" -name '3dmap-*.jar' | head -n 1)
unzip -q -o "$jar" 'assets/*' -d "$out"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$out/assets" \
    -J "$out/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=cn.vellara.driverapp
EOT
