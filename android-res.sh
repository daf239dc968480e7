#!/bin/bash
# Android resources for the Maven build; exec-maven-plugin runs it in generate-sources, in the project dir,
# with the build folder as $1 and the first-commit files left out of the build as $2.
#  0. copies src/main/java, less those files, to $1/src-main: the source root that kotlinc and javac compile
#  1. unzips each AAR that maven-dependency-plugin copied to $1/aar
#  2. unzips each AAR's classes.jar and libs/*.jar into $1/classes (so javac, kotlinc and surefire see them)
#  3. runs Debian's aapt on src/main/res + every AAR's res/ (and assets/):
#       R.java for the app and for every library package that has resources -> $1/generated-sources/r
#       the resource apk that Robolectric loads                               -> $1/app-res.apk
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk   # apt-get install aapt android-framework-res
T=${1:-target}
rm -rf $T/src-main && mkdir -p $T && cp -r src/main/java $T/src-main
for f in ${2:-}; do rm -f "$T/src-main/$f"; done
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes
RES=(-S src/main/res) ASSETS=() PKGS=()
if [ -d src/main/assets ]; then ASSETS+=(-A src/main/assets); fi
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then ASSETS+=(-A "$d/assets"); fi
  # a library with resources (non-empty R.txt) reads them through its own R class: have aapt write one
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/aar   # consumed: the next build copies afresh
rm -f $T/classes/module-info.class   # a module descriptor there would put surefire on the module path
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
  -I $FW -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F $T/app-res.apk
