#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Cordova 3.7.2's framework sources and cordova.js from the
# npm registry, res/values/public.xml from R.java, the aapt-built resource apk, and Robolectric's test_config.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
target="$top/target"
cordova="$target/cordova"
if [ ! -d "$cordova/package/framework/src" ]; then
  mkdir -p "$cordova"
  (cd "$cordova" && npm pack --silent cordova-android@3.7.2 >/dev/null && tar xzf cordova-android-3.7.2.tgz)
fi
python3 "$top/tools/public.py" "$top"
(cd "$target/monitor" && python3 -c "import zipfile; zipfile.ZipFile('monitor.aar').extract('classes.jar')")
rm -rf "$target/assets" && mkdir -p "$target/assets/www"
[ -d "$top/src/main/assets" ] && cp -r "$top/src/main/assets/." "$target/assets/"
cp "$(find "$cordova/package" -path '*www/cordova.js' | head -n 1)" "$target/assets/www/cordova.js"
aapt package -f -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/mrhelper.ap_"
conf="$target/android-config/com/android/tools"
mkdir -p "$conf"
cat >"$conf/test_config.properties" <<EOT
android_resource_apk=$target/mrhelper.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.selmedex.mrhelper
EOT
