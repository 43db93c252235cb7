#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the Android libraries that Maven copied to target/lib into
# target/classes, links the app's, Capacitor's and the libraries' resources with aapt into
# target/resources.apk (R classes in target/gen), and points Robolectric at the result.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/gen && mkdir -p $t/aar $t/gen $t/classes $t/test-classes/com/android/tools
res="-S src/main/res -S $cap/res"
packages=com.getcapacitor.android
for f in $t/lib/*.jar; do unzip -qqo "$f" -d $t/classes; done
for f in $t/lib/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qq "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qqo "$j" -d $t/classes; done
  [ ! -d "$d/res" ] || res="$res -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# aapt v1 knows neither the <id name=".."/> tag nor API 31's android:lStar attribute.
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -A $cap/assets -J $t/gen -F $t/resources.apk
# The committed R.java is the app's R class; a library's module descriptor would make target/classes a module.
rm -f $t/gen/net/jalvara/app/R.java $t/classes/module-info.class
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.jalvara.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
