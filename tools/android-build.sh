#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin would: unpacks each AAR that Maven copied to
# target/aar, puts its classes on the class path (target/classes) and makes R.java for the app and
# for the libraries with Debian's aapt. It also tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
res=(-S src/main/res)
pkgs=()
rm -rf "$T/aar-x"
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Debian's framework-res is Android 10, without android:lStar (API 31): it is left out of
# androidx.core's values, and the index that androidx.core reads for it points at its own lStar.
sed -i '/android:lStar/d' "$T"/aar-x/*/res/values/values.xml
# aapt v1 reads <id name="x"/> only in its long form.
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' "$T"/aar-x/*/res/values/values.xml
mkdir -p "$T/generated-sources/r" "$T/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/fixle.apk"
grep -rl 'ColorStateListItem_lStar =' "$T/generated-sources/r" | xargs sed -i \
  's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/fixle.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teldefen.fixle
P
