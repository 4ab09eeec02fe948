#!/usr/bin/env bash
# Build step run by maven-antrun in generate-sources: puts the classes of the AARs that Maven copied
# to target/aars on the class paths, and makes R and the resource apk with Debian's aapt.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"

unpack() { # aar, classes dir
    local dir=$target/aar/$(basename "$1" .aar)
    [ -d "$dir" ] && return 0
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res_dirs=() packages=()
for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$target/aar/$(basename "$aar" .aar)
    if [ -d "$dir/res" ]; then
        # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar (API 31, newer than Debian's framework-res).
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"/<attr name="android_lStar"/g' -e 's/android:lStar=/app:android_lStar=/g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$target/aar/extra-res/values
mkdir -p "$extra"
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$extra/attrs.xml"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" -S "$target/aar/extra-res" "${res_dirs[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.selsavel.solienlac
PROPS
