#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs (jetifying the two support-library ones),
# compiles the resources with Debian's aapt into R and target/resources.ap_, generates the view bindings,
# builds the native library stand-in and writes Robolectric's test_config.properties.
# $1: Maven's local repository (the jetifier processor is a dependency of the exec plugin).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; A=$T/aars; U=$T/aar; GEN=$T/generated-sources/android
[ -f $T/android.stamp ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml scripts stubs/androidbridge.c pom.xml -newer $T/android.stamp | head -1)" ] && exit 0
rm -rf "$U" "$GEN"; mkdir -p "$U" "$GEN" $T/classes $T/test-classes $T/native
jet=()
for f in $A/com.afollestad.material-dialogs.*.aar $A/me.zhanghai.*.aar; do jet+=("$f" "$U/$(basename "$f")"); done
J=$1/com/android/tools/build/jetifier/jetifier-processor/1.0.0-beta10/jetifier-processor-1.0.0-beta10
mvn -q -B dependency:build-classpath -f $J.pom -Dmdep.outputFile="$PWD/$T/jetifier.cp"
java -cp "$J.jar:$(cat $T/jetifier.cp)" scripts/Jetify.java "${jet[@]}"
res=(); pkgs=
for f in $A/*.aar; do
  n=$(basename "$f" .aar); [ -f "$U/$n.aar" ] && f=$U/$n.aar
  d=$U/$n; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  out=$T/classes; case $n in androidx.test.*) out=$T/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    { grep -rlE '<id name=|"android:lStar"' "$d/res" || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs=${pkgs:+$pkgs:}$p
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  -J "$GEN" -F $T/resources.ap_ --extra-packages "$pkgs"
python3 scripts/viewbinding.py src/main/res/layout "$GEN"
gcc -shared -fPIC -o $T/native/libandroidbridge.so stubs/androidbridge.c
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.app.smartvpn
P
touch $T/android.stamp
