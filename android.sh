#!/bin/bash
# Called by the pom: unpacks the aars in target/aar, runs aapt, tells Robolectric where resources are.
set -e
t=$PWD/target
rm -rf $t/aar-x $t/gen
mkdir -p $t/aar-x $t/gen $t/classes $t/test-classes/com/android/tools
res=()
for a in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  case $a in */test/*) c=$t/test-classes ;; *) c=$t/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $c; done
  # aapt1 knows neither <id name=""/> nor API 31's android:lStar. Material's resources are not needed.
  if [ -d $d/res ] && [ $c = $t/classes ] && [[ $a != */provided/* ]]; then
    find $d/res -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"/d' {} +
    res+=(-S $d/res)
    pk=$pk:$(grep -o ' package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -J $t/gen -F $t/resources.ap_ --extra-packages ${pk#:}
find $t/gen -name R.java -exec sed -i -E 's/(int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lorvarix.cloud_miner.rb\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-classes/com/android/tools/test_config.properties
