#!/usr/bin/env bash
# Build helper, run by Maven in generate-sources: does the Android steps Maven has no plugin for.
# 1. jetifies the AARs built on com.android.support (to target/jetified),
# 2. unpacks every AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
# 3. runs aapt over src/main/res and each AAR's res/: R for the app and every library package
#    (target/generated-sources/r) and the resource apk target/resources.ap_,
# 4. writes com/android/tools/test_config.properties, which points Robolectric at them.
set -euo pipefail
T=target
OLD_SUPPORT='calligraphy|jiecaovideoplayer|exfilepicker|dexter|tooltip'
TEST_AARS='monitor|espresso-idling-resource|tracing'
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/jetified $T/aar-x $T/generated-sources/r
mkdir -p $T/jetified $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
java -cp "$JETIFIER_CP" build/Jetify.java $T/jetified $(ls $T/aars/*.aar | grep -E "/($OLD_SUPPORT)-[0-9]")

res=(); pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$T/jetified/$name.aar" ] && aar=$T/jetified/$name.aar
  x=$T/aar-x/$name
  unzip -q -o "$aar" -d "$x"
  dest=$T/classes
  [[ $name =~ ^($TEST_AARS)-[0-9] ]] && dest=$T/test-classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
  done
  if [ "$dest" = $T/classes ] && [ -d "$x/res" ]; then res+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalbedor
PROPS
