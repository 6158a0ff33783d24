#!/usr/bin/env bash
# Build step (run by the pom's antrun): unpacks the served AARs that maven-dependency-plugin copied to
# $1/aar-files (default target), puts their classes into target/classes, and runs Debian's aapt over the app's res
# and each AAR's res, which makes R for the app and every library package, and the resource table.
set -e
t=${1:-target}
aars=$t/aars; out=$t/classes; gen=$t/generated-sources/r
mkdir -p $aars $out $gen
res=''; pkgs=''
for f in $t/aar-files/*.aar; do
  n=$(basename $f .aar)
  [ -d $aars/$n ] || unzip -qo $f -d $aars/$n
  case $n in androidx.*) continue;; esac   # test-only AARs
  for j in $aars/$n/classes.jar $aars/$n/libs/*.jar; do
    if [ -f $j ]; then unzip -qqo $j -d $out -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  if [ -d $aars/$n/res ] && [ -n "$(ls -A $aars/$n/res)" ]; then
    res="$res -S $aars/$n/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aars/$n/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $gen -F $t/resources.ap_
