#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <build>/aars (classes into <build>/classes, or
# <build>/aar-test-classes for test-only ones), links src/main/res with the support
# libraries' resources through Debian's aapt into <build>/resources.ap_ and makes R.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/aar $t/classes $t/aar-test-classes $t/generated-sources/r
res_args=(); pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
  dest=$t/classes
  case "$name" in *.monitor-*) dest=$t/aar-test-classes;; esac
  # exit 11: a classes.jar with nothing but META-INF (support-v4)
  [ -f "$dir/classes.jar" ] && { unzip -qn "$dir/classes.jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ]; }
  case "$name" in *.monitor-*) continue;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "com.weltazo.lib:com.weltazo.sdk:${pkgs[*]}")
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_

# Native path finder: src/main/c built with gcc into <build>/native (libpathfinder_armv7.so is the
# name NativeLibraryLoader asks for when the ABIs list armeabi-v7a, as under Robolectric).
so=$t/native/libpathfinder.so; arm=$t/native/libpathfinder_armv7.so
if [ ! -f $arm ] || [ -n "$(find src/main/c -newer $arm)" ]; then
  : "${JAVA_HOME:=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
  mkdir -p $t/native
  gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o $so src/main/c/*.c -lpthread
  cp $so $arm
fi
