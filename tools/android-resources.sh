#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R.java and the resource apk with Debian's aapt.
# Run by the build (generate-sources) after the AARs are copied to target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar-x $T/aar-res $T/generated-sources/r
# target/aar-classes: AARs whose classes alone the app needs (no resources merged)
for aar in $T/aar/*.aar $T/aar-classes/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qqo "$aar" 'classes.jar' 'libs/*.jar' -d "$T/aar-x/$name" 2>/dev/null || true
  for jar in "$T/aar-x/$name"/classes.jar "$T/aar-x/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' -d $T/classes 2>/dev/null || true; fi
  done
done

res_args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  rm -rf "$dir"; unzip -qqo "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then python3 tools/filter-res.py "$dir/res"; res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
python3 tools/patch-r.py $T/generated-sources/r
