#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes.jar and libs/*.jar
# go into target/classes (test AARs into target/test-classes), and aapt builds the resource apk that
# Robolectric loads plus the R class of every library. Usage: tools/aars.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/aar" "$t/gen" "$t/classes" "$t/test-classes"

jar() { unzip -q -o "$1" -d "$2" -x META-INF/MANIFEST.MF || [ $? = 11 ]; } # 11: a jar with nothing but a manifest
unpack() { # aar, classes folder
  local d="$t/aar/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && jar "$d/classes.jar" "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && jar "$j" "$2"; done
  return 0
}

res=() pkgs=()
for a in "$t"/aars/main/*.aar; do
  unpack "$a" "$t/classes"
  d="$t/aar/$(basename "$a" .aar)"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt 10 reads neither <id name="x"/> in values nor the android:lStar attribute.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
for a in "$t"/aars/test/*.aar; do
  [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" -J "$t/gen" -F "$t/resources.ap_" --extra-packages "$extra"
# The app's own R.java is in src/main/java; res/values/public.xml keeps aapt's ids equal to it.
rm -f "$t/gen/com/garronex/dispatch/R.java"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
