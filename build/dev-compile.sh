#!/usr/bin/env bash
# Compiles every source (the pom's exclusions ignored) into a private folder and writes
# javac's messages to <dir>/errors.log, so that several people can check their parts at once.
# Usage: bash build/dev-compile.sh /tmp/mydir   (run `mvn -q generate-sources` once before)
set -uo pipefail
cd "$(dirname "$0")/.."
out=${1:?folder}; mkdir -p "$out/classes" "$out/r"
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
aapt package -f -m -J "$out/r" -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in target/aar/*/res; do [ -n "$(ls -A $d 2>/dev/null)" ] && echo -S $d; done) --auto-add-overlay \
  --extra-packages com.weltazo.lib:com.weltazo.sdk:android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat \
  -I /usr/share/android-framework-res/framework-res.apk > "$out/aapt.log" 2>&1 || { cat "$out/aapt.log"; exit 1; }
find src/main/java stubs/src/main/java "$out/r" -name '*.java' 2>/dev/null > "$out/sources.txt"
javac -nowarn -encoding UTF-8 -Xmaxerrs 5000 -d "$out/classes" -cp "$(cat target/cp.txt):target/classes" @"$out/sources.txt" > "$out/errors.log" 2>&1
echo "errors: $(grep -c ': error:' "$out/errors.log")  (see $out/errors.log)"
