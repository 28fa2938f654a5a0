#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after
# maven-dependency-plugin:copy-dependencies has put the project's AARs in
#   target/aar/main/*.aar  (runtime scope = compile+runtime)  and  target/aar/test/*.aar
#   (test scope = all; the ones also in main are skipped), named groupId.artifactId.aar.
# It:
#   0. writes target/android/AndroidManifest.xml: ${applicationId} replaced by the package;
#   1. unzips every AAR to target/aars/<groupId>.<artifactId>/ and extracts its classes.jar
#      (and libs/*.jar) into target/classes (main AARs) or target/test-classes (test-only AARs);
#   2. runs Debian's aapt over src/main/res + every AAR's res/ (as overlays) to make
#      R.java for the app and for each AAR package, and target/resources.ap_;
#   3. writes com/android/tools/test_config.properties for Robolectric.
# Needs: apt-get install -y --no-install-recommends aapt android-framework-res unzip
set -euo pipefail

BASE="$(cd "${1:-.}" && pwd)"
cd "$BASE"
T="$BASE/target"
FRAMEWORK_RES="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
SRC_MANIFEST="$BASE/src/main/AndroidManifest.xml"
MANIFEST="$T/android/AndroidManifest.xml"        # the "merged" manifest aapt and Robolectric read
VERSION_CODE="${ANDROID_VERSION_CODE:-1}"
VERSION_NAME="${ANDROID_VERSION_NAME:-1.0}"
APP_RES="$BASE/src/main/res"
APP_ASSETS="$BASE/src/main/assets"

for tool in aapt unzip; do
  command -v "$tool" >/dev/null 2>&1 || {
    echo "android-prebuild: '$tool' not found; run: apt-get install -y --no-install-recommends aapt android-framework-res unzip" >&2
    exit 1
  }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prebuild: $FRAMEWORK_RES missing; apt-get install -y --no-install-recommends android-framework-res" >&2; exit 1; }

rm -rf "$T/aars" "$T/android" "$T/generated-sources/r" "$T/generated-test-resources/android"
mkdir -p "$T/aars" "$T/android" "$T/classes" "$T/test-classes" "$T/generated-sources/r" \
         "$T/generated-test-resources/android/com/android/tools"

# ---- 0. manifest: what Gradle's manifest merger would have done for a Gradle-era manifest ----
APP_PACKAGE="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$SRC_MANIFEST" | head -n1)"
[ -n "$APP_PACKAGE" ] || { echo "android-prebuild: no package= in $SRC_MANIFEST" >&2; exit 1; }
sed -e "s/\${applicationId}/$APP_PACKAGE/g" "$SRC_MANIFEST" > "$MANIFEST"

# ---- 1. AARs ---------------------------------------------------------------
res_args=()
packages=()
extract_aars() {   # $1 = folder with *.aar, $2 = where the classes go, $3 = main|test
  local aar name d pkg
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    # target/aar/test holds every AAR (test scope = all); take only those not already in main
    if [ "$3" = test ] && [ -e "$T/aar/main/$name.aar" ]; then continue; fi
    d="$T/aars/$name"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      unzip -q -o "$d/classes.jar" -d "$2"
    fi
    for j in "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$2"
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    if [ "$3" = main ]; then
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
      fi
      # an AAR whose R.txt is empty references no R class: make none for it
      if [ -s "$d/R.txt" ]; then
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
        [ -n "$pkg" ] && packages+=("$pkg")
      fi
    fi
  done
}
extract_aars "$T/aar/main" "$T/classes" main
extract_aars "$T/aar/test" "$T/test-classes" test

# ---- 2. aapt: R.java + resources.ap_ --------------------------------------
# the code also reads the app's own ids through these packages' R classes
for pkg in ${ANDROID_EXTRA_PACKAGES:-}; do packages+=("$pkg"); done
extra=""
if [ "${#packages[@]}" -gt 0 ]; then
  extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
fi
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")

aapt package -f -m --auto-add-overlay \
  --version-code "$VERSION_CODE" --version-name "$VERSION_NAME" \
  -M "$MANIFEST" \
  -S "$APP_RES" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"

# ---- 2a. com.rentevio.remote.AppResources: the remote part reads the app's ids through this
#          R-like holder (nested classes named after the resource types) --------------------
r_java="$T/generated-sources/r/$(echo "$APP_PACKAGE" | tr . /)/R.java"
mkdir -p "$T/generated-sources/r/com/rentevio/remote"
awk '
  BEGIN {
    map["raw"]="RawRes"; map["string"]="StringRes"; map["layout"]="LayoutRes"; map["id"]="IdRes";
    map["menu"]="MenuRes"; map["drawable"]="DrawableRes"; map["mipmap"]="DrawableRes2";
    map["array"]="ArrayRes"; map["dimen"]="DimenRes"; map["attr"]="AttrRes"; map["xml"]="XmlRes";
    print "package com.rentevio.remote;\n\n/** Generated by tools/android-prebuild.sh from the app'"'"'s R. */\npublic final class AppResources {"
  }
  /^    public static final class [a-z]+ \{/ { name=$5; keep=(name in map); if (keep) print "    public static final class " map[name] " {"; next }
  keep && /^    \}/ { print; keep=0; next }
  keep && /public static final int [A-Za-z0-9_]+=/ { print; next }
  END { print "}" }' "$r_java" > "$T/generated-sources/r/com/rentevio/remote/AppResources.java"

# ---- 3. Robolectric's test_config.properties -------------------------------
cat > "$T/generated-test-resources/android/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_merged_assets=$APP_ASSETS
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prebuild: $(( ${#res_args[@]} / 2 )) AAR res dirs; R for $APP_PACKAGE and: $extra"
