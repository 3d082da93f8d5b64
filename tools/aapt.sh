#!/usr/bin/env bash
# Compiles the app's res/ together with the res/ of every unpacked AAR (target/aars/*)
# into a resource APK Robolectric can load, and writes R.java for the app package
# and for every library package.
# usage: tools/aapt.sh <project basedir> <build dir>
set -euo pipefail
base=$1
build=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n1)

# unpack each AAR (copied by maven-dependency-plugin) into its own directory
rm -rf "$build/aars"
for f in "$build"/aar-files/*.aar; do
  d="$build/aars/$(basename "$f" .aar)"
  mkdir -p "$d"
  (cd "$d" && jar xf "$f")
  find "$d" -mindepth 1 -maxdepth 1 -type d -empty -delete   # jar xf leaves empty dirs behind
done

# aapt (v1) cannot read a few things aapt2 accepts in AAR values:
#  <id name="x"/>                        -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/> in a declare-styleable -> no format on android: attrs
find "$build/aars" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
#  "@id/x" referenced before it is declared (layouts) -> "@+id/x"
find "$build/aars" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#"@id/#"@+id/#g'

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$build"/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

mkdir -p "$build/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$build/generated-sources/r" \
  -F "$build/resources.ap_"
