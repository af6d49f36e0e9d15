#!/usr/bin/env bash
# Android steps Maven cannot do, run by the build (exec-maven-plugin, generate-sources):
#  (second argument: the build folder, relative to the project; default target)
#  1. unzip each AAR listed in target/aar/{main,test}.cp and put its classes.jar (+ libs/*.jar)
#     contents into target/classes resp. target/test-classes (so every plugin sees them);
#  2. aapt (v1, Debian) compiles app + library res/ into target/aapt/resources.ap_ and generates
#     the libraries' R classes (androidx.*.R) into target/generated-sources/aapt;
#  3. checks that the committed eu/lorvitro/R.java ids equal the ids aapt assigned;
#  4. writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "${1:-.}"
T="${2:-target}" FW=/usr/share/android-framework-res/framework-res.apk PKG=eu.lorvitro
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

# 1. AAR classes
extract() { # scope outdir
  local stamp="$2/.aar-$1.stamp"
  [ -f "$stamp" ] && [ "$stamp" -nt "$T/aar/$1.cp" ] && return 0
  mkdir -p "$2"
  tr ':' '\n' < "$T/aar/$1.cp" | while read -r aar; do
    [ -n "$aar" ] || continue
    d="$T/aar/$1/$(basename "$aar" .aar)"
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  touch "$stamp"
}
extract main "$T/classes"
extract test "$T/test-classes"

# 2. resources: app res first (highest priority), then every library res/ as an overlay
resargs=() pkgs=()
[ -d src/main/res ] && resargs+=(-S src/main/res)
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# aapt v1 does not know aapt2's <id name="x"/> shorthand; Debian's framework-res.apk (API 29) has
# no android:lStar (API 31): drop it from core's ColorStateListItem styleable (aliased again below)
grep -rl '<id ' "$T"/aar/*/*/res/values* 2>/dev/null | xargs -r sed -i -E 's/<id name=/<item type="id" name=/g' || true
grep -rl 'android:lStar' "$T"/aar/*/*/res/values* 2>/dev/null | xargs -r sed -i -E '/<attr name="android:lStar"\/>/d' || true

# test manifest = main manifest + the <application> children of src/test/AndroidManifest.xml (if any)
mkdir -p "$T/aapt"
if [ -f src/test/AndroidManifest.xml ]; then
  sed -n '/^[[:space:]]*<application/,/^[[:space:]]*<\/application>/p' src/test/AndroidManifest.xml | sed '1d;$d' > "$T/aapt/test-components.xml"
  awk -v f="$T/aapt/test-components.xml" '/^[[:space:]]*<\/application>/ { while ((getline l < f) > 0) print l } { print }' \
    src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
else
  cp src/main/AndroidManifest.xml "$T/aapt/AndroidManifest.xml"
fi
# framework-res.apk (API 29) knows no API 34 foreground service type: aapt gets the manifest without it
sed -i -E 's/ android:foregroundServiceType="specialUse"//' "$T/aapt/AndroidManifest.xml"
rm -rf "$T/generated-sources/aapt" && mkdir -p "$T/generated-sources/aapt"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)
aapt package -f --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" -I $FW "${resargs[@]}" \
  -m -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/aapt/resources.ap_"

# core reads R.styleable.ColorStateListItem_android_lStar on API 31+: let it read the local lStar
find "$T/generated-sources/aapt" -name R.java | xargs sed -i -E \
  's/^( *public static final int )ColorStateListItem_lStar( *= *[0-9]+;)/&\n\1ColorStateListItem_android_lStar\2/'

# 3. the committed R.java stays; its ids must be the ones aapt assigned
gen="$T/generated-sources/aapt/${PKG//.//}/R.java"
ids() { awk '/class [a-z_]+ *\{/ { match($0, /class [a-z_]+/); c = substr($0, RSTART+6, RLENGTH-6) }
  /static (final )?int [A-Za-z0-9_]+ *= *0x/ { gsub(/[;=]/, " "); for (i=1;i<=NF;i++) if ($i=="int") print c "." $(i+1) "=" $(i+2) }' "$1" | sort; }
missing=$(comm -23 <(ids src/main/java/${PKG//.//}/R.java) <(ids "$gen"))
if [ -n "$missing" ]; then echo "committed R.java ids differ from aapt's (pin them in res/values/public.xml):" >&2; echo "$missing" >&2; exit 1; fi
rm "$gen"

# 4. Robolectric (binary resources mode) reads these three keys
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/aapt/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=$PKG
PROPS
