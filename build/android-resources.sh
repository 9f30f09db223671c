#!/usr/bin/env bash
# Run by pom.xml at generate-sources: unpacks the androidx AARs (copied to target/aars) onto the class path,
# links src/main/res with their resources through Debian's aapt into the R classes and target/resources.ap_,
# and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/extra-res/xml" "$t/test-classes/com/android/tools"
cp node_modules/cordova-plugin-camera/src/android/xml/camera_provider_paths.xml "$t/extra-res/xml/"
res=(-S src/main/res -S "$t/extra-res")
pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither resource folders past the framework it links against nor <id name=".."/>.
  find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])([-].*)?' -exec rm -rf {} +
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  [ -n "$(ls "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I "$fw" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
# Robolectric's AssetManager.list names a subfolder only when the zip has an entry for the folder itself, which
# aapt does not write: add those entries (files further down are still listed with their paths).
rm -rf "$t/asset-dirs" && mkdir -p "$t/asset-dirs"
(cd src/main && find assets -mindepth 1 -type d -exec mkdir -p "$t/asset-dirs/{}" \;)
jar --update --no-manifest --file "$t/resources.ap_" -C "$t/asset-dirs" assets
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=jp.co.fenrovex.bsd.easyphotoprinteditor
PROPS
