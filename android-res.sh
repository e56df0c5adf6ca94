#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars and
# target/test-aars, puts their classes into target/classes and target/test-classes, makes the
# library R classes and the resource APK with aapt and tells Robolectric where the manifest and
# the resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/assets $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()

# unpack <aar> <classes dir>: the AAR lands in $d, its classes in <classes dir>.
unpack() {
    d=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
}

for a in $t/test-aars/*.aar; do
    [ -f "$a" ] && unpack "$a" $t/test-classes
done
for a in $t/aars/*.aar; do
    unpack "$a" $t/classes
    if [ -d "$d/res" ]; then
        # aapt v1 wants ids in values files as items.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.apk
# The checked-in R.java is the app's R.
rm $t/generated-sources/r/de/solrivo/coronascanner/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF2
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_merged_assets=$PWD/$t/assets
android_custom_package=de.solrivo.coronascanner
EOF2
