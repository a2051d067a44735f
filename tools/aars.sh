#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# rewrites their values for Debian's aapt and makes R and target/resources.ap_.
set -euo pipefail
T=$(realpath "$1")
x() { if command -v unzip >/dev/null; then unzip -qo "$1"; else jar xf "$1"; fi; }
S=(-S src/main/res)
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
P=(app.res)
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
for scope in main test; do
  for f in "$T"/aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d="$T/aar/$n"
    mkdir -p "$d"; (cd "$d" && x "$f")
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    [ -f "$d/classes.jar" ] && (cd "$out" && x "$d/classes.jar")
    [ -d "$d/res" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    cp -r "$d/res" "$T/aar-res/$n"
    find "$T/aar-res/$n" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
    S+=(-S "$T/aar-res/$n"); P+=("$pkg")
  done
done
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml "${S[@]}" "${A[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
