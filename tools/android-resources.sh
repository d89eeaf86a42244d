#!/bin/bash
# Android resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied
# to target/aars, puts their classes on the class paths, makes their resources readable by
# Debian's aapt (AAPT1), and runs aapt once over the app's and every library's resources. It
# writes the app's R, an R for each library package, the resource APK and the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=com.bravaren.islamicvideolectures
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-unpacked $T/aar-assets

unpack() { # $1 aar, $2 class output dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar-unpacked/$name
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"; done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"></id>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
      -e 's#<dimen name="([^"]*)">(-?[0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/aar-assets/
  touch "$dir/.done"
}

RES_ARGS=()
LIB_PKGS=()
for aar in $T/aars/main/*.aar; do
  unpack "$aar" $T/classes
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && RES_ARGS+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    LIB_PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

GEN=$T/aapt-gen
rm -rf $GEN && mkdir -p $GEN
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -A $T/aar-assets -I $FRAMEWORK -J $GEN -F $T/resources.ap_

# The app's R with non-final nested classes; each library's R extends them, so library code
# finds its resource fields in the one id space.
OUT=$T/generated-sources/r
rm -rf $OUT && mkdir -p $OUT/${PKG//.//}
sed 's/public static final class/public static class/' $GEN/${PKG//.//}/R.java > $OUT/${PKG//.//}/R.java
CLASSES=$(sed -n 's/.*public static final class \([a-z_]*\) {.*/\1/p' $GEN/${PKG//.//}/R.java)
for lib in $(printf '%s\n' "${LIB_PKGS[@]}" | sort -u); do
  [ "$lib" = "$PKG" ] && continue
  mkdir -p $OUT/${lib//.//}
  {
    echo "package $lib;"
    echo "public final class R {"
    for c in $CLASSES; do echo "  public static final class $c extends $PKG.R.$c {}"; done
    echo "}"
  } > $OUT/${lib//.//}/R.java
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PKG
PROPS
