#!/usr/bin/env bash
# Links the app's and the AARs' resources with Debian's aapt, generates every R class, puts each
# AAR's classes.jar on the class path (target/classes) and writes Robolectric's test_config.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

packages=""
resdirs=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            # Kotlin finds the libraries' top-level functions through their META-INF/*.kotlin_module.
            unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
            unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true
        fi
        for values in "$dir"/res/values*/values*.xml; do
            [ -f "$values" ] || continue
            # aapt 10 reads <item type="id"> but not <id>; API 29 has no android:lStar.
            sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                   -e '/<attr name="android:lStar"\s*\/>/d' "$values"
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
    -I "$framework" \
    -J "$gen" -F "$target/resources.apk" \
    --extra-packages "res:app${packages}"

# androidx.core reads ColorStateListItem_android_lStar; it reads app:lStar's value instead.
for r in $(grep -rl 'ColorStateListItem_lStar' "$gen"); do
    sed -i 's|^\(\s*\)public static final int ColorStateListItem_lStar *= *\([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar = \2;|' "$r"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.example.purestatusapp
EOF
