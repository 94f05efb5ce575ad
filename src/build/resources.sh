#!/usr/bin/env bash
# Builds what Gradle's Android plugin would, for a plain Maven build run under Robolectric.
# Called by Maven in generate-sources, once maven-dependency-plugin has copied every AAR into
# TARGET/aars. It
#   1. puts the classes of each AAR (classes.jar and libs/*.jar) into TARGET/classes, which is on
#      the class path of javac and of the tests;
#   2. runs Debian's aapt over src/main/res and the libraries' res/, giving R.java for the app
#      and for each library package whose R the library classes read, and the resource apk;
#   3. tells Robolectric where the manifest and the resource apk are
#      (com/android/tools/test_config.properties on the test class path).
# usage: resources.sh BASEDIR TARGET
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
unpacked=$target/aar-unpacked; out=$target/aapt
rm -rf "$unpacked" "$out"; mkdir -p "$unpacked" "$out/gen" "$target/classes"

unpack() {  # unzip's status 11 only says that a pattern matched nothing
  local status=0; unzip -qq -o "$@" 2>/dev/null || status=$?
  [ $status = 0 ] || [ $status = 11 ]
}

res_dirs=(-S "$base/src/main/res")  # the app's own resources come first and win
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  unpack "$aar" classes.jar 'libs/*.jar' 'res/*' -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unpack "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read three forms that newer tools write: <id name=".."/>, a format on an
    # android: attribute, and @id/x before any @+id/x in a layout.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:\([^"]*\)"[[:space:]]*/>#<attr name="android:\1"/>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done

# AARs carry no R classes; their code reads <package>.R$<type> at run time.
library_packages=$( (for jar in "$unpacked"/*/classes.jar "$unpacked"/*/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -p "$jar"; done) \
  | { grep -aoE '[A-Za-z0-9_/]+/R[$](anim|animator|array|attr|bool|color|dimen|drawable|font|id|integer|interpolator|layout|menu|mipmap|plurals|raw|string|style|styleable|transition|xml)\b' || true; } \
  | sed 's#/R[$].*##' | tr / . | { grep -vx -e android -e "$app_package" || true; } | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" "${res_dirs[@]}" \
  -I "$framework" -J "$out/gen" -F "$out/resources.ap_" ${library_packages:+--extra-packages "$library_packages"}

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app_package
PROPS
