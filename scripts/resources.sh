#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs' classes onto the class paths, compiles the
# app's and the libraries' resources with aapt into R classes and target/resources.ap_, and
# tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
unpack() { # unpack AAR_LIST CLASS_DIR WITH_RES
  { tr ":" "\n" < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    if [ "$3" = res ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      echo "$dir"
    fi
  done
}
for dir in $(unpack "$target/aars-app.txt" "$target/classes" res); do
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
unpack "$target/aars-test.txt" "$target/test-classes" none > /dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calterix.ringtonemanagerlite
EOF
