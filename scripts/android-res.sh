#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar and runs Debian's aapt over the app's and the
# libraries' resources: it writes R for every package into target/generated-sources/r, the
# resource package target/app.ap_, and the config that points Robolectric at both.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
target="$base/target"
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || {
    echo "missing $tool: apt-get update && apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done

res_dirs=()
packages=()
unpack() { # $1: folder of AARs, $2: classes folder, $3: keep res and packages (yes/no)
  [ -d "$1" ] || return 0
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    if [ "$3" = yes ]; then
      [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack "$target/aar/main" "$target/classes" yes
unpack "$target/aar/test" "$target/test-classes" no
rm -rf "$target/aar"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_dirs[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
PROPS
