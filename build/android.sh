#!/usr/bin/env bash
# Prepares what Android's build would give the app, for javac and Robolectric:
# the classes of each AAR unpacked onto the class path (test-only AARs onto the
# test class path), the R classes of the AARs, and the resource apk that aapt
# compiles from the manifest and the res/ of the AARs whose code runs here (PlayerView
# inflates media3-ui's layouts, which use the other three), with Robolectric's test_config.
# Usage: android.sh TARGET_DIR MANIFEST FRAMEWORK_RES_APK
set -euo pipefail
target=$1 manifest=$2 framework=$3
x=$target/aars/x gen=$target/generated-sources/r
rm -rf "$x" "$gen" && mkdir -p "$x" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() packages=() with_res=" media3-ui recyclerview core customview-poolingcontainer "
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  n=$(basename "$aar" .aar) && d=$x/$n
  unzip -qo "$aar" -d "$d"
  case $aar in */test/*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$target/$out" -x 'META-INF/*'
  if [[ $with_res == *" ${n%-*} "* ]]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# Debian's framework-res is API 29; androidx.core declares API 31's android:lStar, which nothing here reads.
sed -i '/<attr name="android:lStar"\/>/d' "$x"/core-*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=net.calmedor.tv
PROPS
