#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs' paths are listed in target/aar/{main,test}.txt:
# unpacks them, puts their classes on the class paths, builds the resource apk with Debian's aapt and the
# libraries' R classes, and writes the file through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aapt
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $(tr : ' ' < $t/aar/$scope.txt); do
    dir=$t/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qqo "$aar" classes.jar 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "$dir" || [ $? = 11 ]
  done
  for jar in $t/aar/$scope/*/classes.jar $t/aar/$scope/*/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
done

# aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
res=() packages=()
for lib in $t/aar/main/*/; do
  [ -s "$lib/R.txt" ] && [ -d "$lib/res" ] || continue
  dir=$t/aapt/$(basename "$lib")
  rm -rf "$dir" && cp -r "$lib/res" "$dir"
  find "$dir" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
  res+=(-S "$dir")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/aapt/resources.ap_ \
  -J $t/generated-sources/r --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name '*.java')

root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/aapt/resources.ap_
android_custom_package=com.galnetec.neuralmail
PROPS
