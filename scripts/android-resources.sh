#!/usr/bin/env bash
# Build step called by Maven (see pom.xml): unpacks the androidx AARs that the dependency plugin
# copied, puts their classes on the class path (main AARs into target/classes, test-only AARs into
# target/test-classes), then links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ and generates the libraries' R classes. The app's own R.java is the given one.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf "$T/aar" "$GEN" && mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes"

explode() { # $1: the AAR, $2: where its classes go
  local d="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}
for a in "$T"/aars-main/*.aar; do explode "$a" "$T/classes"; done
for a in "$T"/aars-test/*.aar; do
  [ -f "$T/aars-main/$(basename "$a")" ] || explode "$a" "$T/test-classes"
done

# Resources of the main AARs; aapt v1 rejects <id name="x"/> and android:lStar, so both are rewritten.
RES=(-S src/main/res)
PKGS=()
for d in "$T"/aar/*/; do
  [ -f "$T/aars-main/$(basename "$d").aar" ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[ ]*\/>/d' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# aapt (API 29) knows no android:dataExtractionRules (API 31): it links the manifest without that
# line. Robolectric reads src/main/AndroidManifest.xml itself.
mkdir -p "$T/aapt" && grep -v 'android:dataExtractionRules=' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/aapt/AndroidManifest.xml" -I "$FW" \
  "${RES[@]}" -J "$GEN" -F "$T/resources.ap_" --extra-packages "$EXTRA"

# The app's R is the given src/main/java/.../R.java; aapt's copy is not compiled beside it.
rm -f "$GEN/com/draneren/smarttimetable/R.java"
# ResourcesCompat reads ColorStateListItem_android_lStar: point it at core's own lStar index.
CORE_R="$GEN/androidx/core/R.java"
if [ -f "$CORE_R" ] && ! grep -q 'ColorStateListItem_android_lStar' "$CORE_R"; then
  sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$CORE_R"
fi
