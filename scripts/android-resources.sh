#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, makes R with
# Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's config.
# Arguments: the framework-res.apk for aapt -I, and the android-all jar Robolectric runs on.
set -euo pipefail
framework="$1"
android_all="$2"
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/aar" "$t/aar-res" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/tmp"

packages=()
res_args=()
for aar in "$t"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
        done
        rm -rf "$t/classes/META-INF"
        # aapt v1 takes the AARs' values only after these rewrites (aapt2 syntax).
        if [ -d "$dir/res" ]; then
            for f in "$dir"/res/values*/*.xml; do
                [ -f "$f" ] || continue
                sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' "$f"
            done
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# Every @+id of the app and the AARs, declared up front (material refers to ids before it defines them).
ids="$t/aar-res/ids/values"
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "$t"/aar/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
        | sed 's#.*#    <item type="id" name="&"/>#'
    echo '</resources>'
} > "$ids/ids.xml"

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" -S "$t/aar-res/ids" -A "$base/src/main/assets" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.zaltevio.mydss
PROPS
echo "org.robolectric\\:android-all\\:$(basename "$android_all" .jar | sed 's/^android-all-//')=$android_all" \
    > "$t/test-classes/robolectric-deps.properties"
