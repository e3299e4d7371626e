#!/usr/bin/env bash
# Run by Maven in generate-sources. Does what Maven can't for Android: fetches the androidx/Coil libraries of
# android-libs.txt, puts their classes in target/classes, links the resources with Debian's aapt, compiles the
# libraries' R classes and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
if [ ! -f "$T/aars/.done" ]; then
  deps=$(awk -F: 'NF >= 4 { split($4, t, " "); printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>", $1, $2, $3, t[1] }' android-libs.txt)
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>libs</artifactId><version>1</version><dependencies>$deps</dependencies></project>" > "$T/libs-pom.xml"
  mvn -q -B -f "$T/libs-pom.xml" dependency:copy-dependencies -DoutputDirectory="$T/aars" -Dmdep.prependGroupId=true
  rm -rf "$T/aar"
  for f in "$T"/aars/*.jar; do unzip -qo "$f" -d "$T/classes"; done
  for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  done
  # aapt1 knows API 29 and older: drop newer qualifiers, the <id/> shorthand and android:lStar.
  find "$T/aar" -regextype egrep -type d -regex '.*/res/[^/]*-v(3[0-9]|[4-9][0-9])' -prune -exec rm -rf {} +
  find "$T/aar" -path '*/res/*' -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  touch "$T/aars/.done"
fi
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer "$T/resources.ap_")" ]; then
  res=() pkgs=()
  for d in "$T"/aar/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  rm -rf "$T/r" && mkdir -p "$T/r"
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/resources.ap_" -m -J "$T/r"
  # The app's R.java stays as written: check that aapt gave its resources the same ids, then use it alone.
  app_r="$T/r/com/garlafen/tv/R.java"
  grep -oE 'int [a-zA-Z_]+ = 0x[0-9a-f]+' src/main/java/com/garlafen/tv/R.java | sed 's/ = /=/' | while read -r id; do
    grep -q "$id;" "$app_r" || { echo "R.java id $id differs from aapt's" >&2; exit 1; }
  done
  rm "$app_r"
  # androidx.core reads ColorStateListItem_android_lStar, which aapt1 can't make: give it the lStar index.
  find "$T/r" -name R.java -exec sed -i -E 's/(int ColorStateListItem_lStar ?= ?([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\2;/' {} +
  javac -nowarn -d "$T/classes" $(find "$T/r" -name '*.java')
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.garlafen.tv
EOT
