#!/usr/bin/env bash
# What Maven has no plugin for (run by the pom in generate-sources, after copy-dependencies put the
# AARs in target/aar/<scope>/): AAR classes onto the class paths, library res fixed for aapt v1,
# the merged manifest, then aapt for the library R classes and the resource APK Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android r=target/generated-sources/r
if [ -f $out/done ] && [ -z "$(find pom.xml build src/main/res src/main/AndroidManifest.xml -newer $out/done)" ]; then
  exit 0
fi
rm -rf $out $r
mkdir -p $out $r target/classes target/test-classes
res=() pkgs=()
for aar in target/aar/*/*.aar; do
  d=$out/$(basename $aar .aar)
  unzip -q $aar -d $d
  classes=target/classes
  case $aar in target/aar/test/*)
    classes=target/test-classes
    sed -n '/<application>/,/<\/application>/{//!p}' $d/AndroidManifest.xml >>$out/application.xml ;;
  esac
  for jar in $d/classes.jar $d/libs/*.jar; do
    [ ! -f $jar ] || unzip -q -o $jar -d $classes
  done
  if [ -d $d/res ]; then
    # aapt v1 knows no <id name="x"/> and no android:lStar (API 31; framework-res is API 29).
    find $d/res -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S $d/res)
  fi
  [ ! -s $d/R.txt ] || pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# The app manifest plus the <application> children of the test-scope AARs.
m=src/main/AndroidManifest.xml
{ sed '/<\/application>/,$d' $m; cat $out/application.xml; sed -n '/<\/application>/,$p' $m; } >$out/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $out/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F $out/resources.ap_
# The app keeps its hand-written R: aapt's copy only has to agree with it on the resources both name.
ids() { awk '/ class /{c=$5} /int [A-Za-z0-9_]+ ?= ?0x/{sub(/.*int /, ""); sub(/;.*/, ""); gsub(/ /, ""); print c "/" $0}' $1; }
app=com/example/eproxnova/R.java
bad=$(awk -F= 'NR==FNR{a[$1]=$2; next} ($1 in a) && a[$1]!=$2' <(ids $r/$app) <(ids src/main/java/$app))
[ -z "$bad" ] || { echo "R.java ids differ from aapt's (pin them in src/main/res/values/public.xml): $bad" >&2; exit 1; }
rm $r/$app
touch $out/done
