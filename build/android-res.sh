#!/usr/bin/env bash
# Android part of the Maven build: explodes the resolved AARs, puts their classes on the
# class path (target/classes, test-only ones in target/test-classes), rewrites the few
# resource forms Debian's aapt v1 cannot read, and runs aapt once: R.java for the app,
# the in-tree base library and every library with resources, and target/resources.ap_
# that Robolectric loads (test_config.properties).
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$OUT/generated-sources/aapt
STAMP=$OUT/android-res.stamp
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] && command -v unzip >/dev/null || {
  echo "android-res: needs 'apt-get install -y aapt android-framework-res unzip'" >&2; exit 1; }

if [ -f "$STAMP" ] && [ -f "$OUT/resources.ap_" ] && [ -z "$(find "$OUT/aar-main.txt" "$OUT/aar-test.txt" \
    "$MANIFEST" "$RES" "$ASSETS" "$0" -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi

fix_res() { local r=$1/res; [ -d "$r" ] || return 0
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$r" -path '*/layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +; }

explode() { # $1 aar, $2 classes dir; prints the exploded dir
  local name; name=$(basename "$1" .aar); local dir=$OUT/aars/$name
  rm -rf "$dir"; mkdir -p "$dir" "$2"
  unzip -q -o "$1" -d "$dir"
  fix_res "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  rm -f "$2/META-INF/MANIFEST.MF"
  echo "$dir"; }

SARGS=(-S "$RES"); PKGS=com.draroza.base
IFS=: read -r -a AARS <<< "$(cat "$OUT/aar-main.txt" 2>/dev/null)"
for a in "${AARS[@]}"; do
  [ -n "$a" ] || continue
  dir=$(explode "$a" "$OUT/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    SARGS+=(-S "$dir/res")
    PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
IFS=: read -r -a TAARS <<< "$(cat "$OUT/aar-test.txt" 2>/dev/null)"
for a in "${TAARS[@]}"; do [ -n "$a" ] && explode "$a" "$OUT/test-classes" >/dev/null; done

rm -rf "$GEN"; mkdir -p "$GEN"; AARGS=(); [ -d "$ASSETS" ] && AARGS=(-A "$ASSETS")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${SARGS[@]}" "${AARGS[@]}" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$PKGS" -F "$OUT/resources.ap_"
touch "$STAMP"
echo "android-res: R for $(echo "$PKGS" | tr ':' '\n' | wc -l) extra packages, $OUT/resources.ap_"
