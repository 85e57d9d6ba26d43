#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the androidx AARs, puts their classes on the class paths
# and builds the resource apk (app.apk) that Robolectric reads, with Debian's aapt (v1).
# Usage: build-resources.sh <project dir> <framework-res.apk>
set -e
base=$1
unpack() { # unpack <aars/ folder> <into> <classes folder>
  for f in aars/$1/*.aar; do
    b=$(basename "$f" .aar)
    if [ "$1" = test ] && [ -f "aars/main/$b.aar" ]; then continue; fi
    mkdir -p "$2/$b"; unzip -qo "$f" -d "$2/$b"
    for j in "$2/$b/classes.jar" "$2/$b"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
}
mkdir -p classes test-classes generated-sources/aapt
unpack main aar classes
unpack test aar-test test-classes
# aapt v1 reads neither <id name=...> nor android:lStar (API 31) in today's AARs.
sed -i 's#<id name=#<item type="id" name=#g' aar/*/res/values/values.xml
sed -i '/<attr name="android:lStar"\/>/d' aar/core-1.16.0/res/values/values.xml
res=() pkgs=()
for a in aar/*; do
  if [ -d "$a/res" ]; then res+=(-S "$a/res"); fi
  if [ -s "$a/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)"); fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$2" -S "$base/src/main/res" \
  "${res[@]}" "${assets[@]}" -F app.apk -J generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's R is the project's own R.java, whose ids public.xml pins.
rm generated-sources/aapt/net/veldevel/android/R.java
sed -i -E 's#(public static final int ColorStateListItem_lStar = )([0-9]+);#&\n        public static final int ColorStateListItem_android_lStar=\2;#' \
  generated-sources/aapt/androidx/core/R.java
