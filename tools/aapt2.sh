#!/usr/bin/env bash
# exec-maven-plugin, generate-sources: aapt2.sh <basedir> <target> <classes> <test-classes>
# AAR classes -> class dirs; res + AAR res -> aapt2 compile/link -> target/aapt/app.apk (package id 0x66,
# fixed ids from src/main/aapt2/ids.txt) + R.java; Robolectric test_config.properties
set -euo pipefail
BASE=$1 BUILD=$2 CLASSES=$3 TEST_CLASSES=$4
EXTRA_PACKAGES=""   # more app packages needing a generated R, colon-separated (the given R.java files stay)
PACKAGE_ID=0x66
STABLE_IDS=$BASE/src/main/aapt2/ids.txt
FW=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt2 >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  echo "[aapt2.sh] installing Debian packages aapt android-framework-res unzip"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

X=$BUILD/aar/x GEN=$BUILD/generated-sources/aapt APK=$BUILD/aapt/app.apk FLAT=$BUILD/aapt/flat
rm -rf "$X" "$GEN" "$FLAT" && mkdir -p "$X" "$GEN" "$FLAT" "$CLASSES" "$TEST_CLASSES" "$(dirname "$APK")"

overlays=() pkgs=$EXTRA_PACKAGES
unpack() { # <aar> <class output dir> <collect res: 1/0>
  local d=$X/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
  if [ "$3" = 1 ]; then
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # android:lStar (API 31) is not in Debian's API-29 framework-res -> local attr, same R field name
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      aapt2 compile --dir "$d/res" -o "$FLAT/$(basename "$d").zip"
      overlays+=(-R "$FLAT/$(basename "$d").zip")
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  fi
}
shopt -s nullglob
for a in "$BUILD"/aar/main/*.aar; do unpack "$a" "$CLASSES" 1; done
for a in "$BUILD"/aar/test/*.aar; do
  [ -f "$BUILD/aar/main/$(basename "$a")" ] || unpack "$a" "$TEST_CLASSES" 0
done

# aapt2 does not notice two types given one type id in the stable ids: it exits 0 with a corrupt
# resources.arsc. So check here: each type id belongs to one type, each type has one type id.
awk -F'[:/= ]+' '/^[^#]/ && NF >= 4 { t = substr($4, 5, 2); if ((t in ty) && ty[t] != $2 || ($2 in id) && id[$2] != t) {
  print "[aapt2.sh] " FILENAME ": type id 0x" t " of " $2 " clashes (" ty[t] " " id[$2] ")"; bad = 1 } ty[t] = $2; id[$2] = t }
  END { exit bad }' "$STABLE_IDS"
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
# -R overlays: the last one given wins, so libraries first and the app's res last
aapt2 link -o "$APK" --manifest "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  --package-id "$PACKAGE_ID" --allow-reserved-package-id --stable-ids "$STABLE_IDS" \
  --auto-add-overlay "${overlays[@]}" -R "$FLAT/app.zip" "${assets[@]}" \
  --java "$GEN" --extra-packages "${pkgs#:}"

# every stable id must name a resource in the apk (a typo in a name is otherwise silently ignored)
aapt2 dump resources "$APK" | awk '$1 == "resource" { print $3 " = " $2 }' > "$BUILD/aapt/apk-ids.txt"
missing=$(grep -v '^#' "$STABLE_IDS" | grep . | sed 's/^[^:]*://' | grep -vxFf "$BUILD/aapt/apk-ids.txt" || true)
[ -z "$missing" ] || { echo "[aapt2.sh] stable ids not applied:"; echo "$missing"; exit 1; }

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
EOP
