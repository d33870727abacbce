#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put the AARs in target/aars.
# 1. unpack each AAR; its classes.jar goes into target/classes (compile + test class path),
#    androidx.test AARs (test-only: monitor, espresso-idling-resource) into target/aar-test-classes (surefire additionalClasspathElements);
# 2. aapt v1: R.java for the app + every AAR package that has resources, and the resource APK;
# 3. Robolectric's test_config.properties (class path resource com/android/tools/test_config.properties).
set -eu
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/aar-test-classes $T/generated-sources/r $T/test-classes/com/android/tools
S="" PKGS=""
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -q -o "$f" -d "$d"
  case $n in androidx.test*) out=$T/aar-test-classes ;; *) out=$T/classes ;; esac
  unzip -q -o "$d/classes.jar" -d $out
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${PKGS#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# Robolectric 4.18.1 reads only android_merged_manifest, android_resource_apk and android_custom_package
# from this file; android_resource_apk alone is enough (the APK carries the compiled manifest).
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
