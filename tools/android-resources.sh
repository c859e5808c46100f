#!/usr/bin/env bash
# Run by Maven (pom.xml) in generate-sources, after the AARs were copied to target/aars and
# target/test-aars: unpacks them, puts their classes on the class path (target/classes,
# target/test-classes), links the app's res with every AAR's res through Debian's aapt into R
# classes and target/resources.ap_, and writes the config that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-ids/values"

res=() pkgs=()
unpack() { # $1: folder of .aar files, $2: where their classes go
    for aar in "$1"/*.aar; do
        d=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        [ "$2" = "$t/classes" ] || continue
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        if [ -d "$d/res" ]; then
            # aapt v1 knows ids only as <item type="id">, and no format on android: attrs
            find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
                -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' {} +
            res+=(-S "$d/res")
        fi
    done
}
unpack "$t/aars" "$t/classes"
[ -d "$t/test-aars" ] && unpack "$t/test-aars" "$t/test-classes"

# Ids that a library names as @id/x before any @+id/x declares them
{
    echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' "$t"/aar/*/res 2>/dev/null | sort -u | sed 's|@id/\(.*\)|<item type="id" name="\1"/>|'
    echo '</resources>'
} > "$t/aar-ids/values/ids.xml"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$t/aar-ids" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The generated R classes replace any that a library jar brought
find "$t/generated-sources/r" -name R.java -print0 | xargs -0 javac -nowarn -d "$t/classes"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=team.ggc.batr.global.radio
EOF
