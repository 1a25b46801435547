#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put every AAR
# (direct + transitive) in target/aar-files/main/<artifactId>.aar (compile/runtime scope) and
# target/aar-files/test/ (all scopes).
#  1. unzips each main AAR to target/aars/<artifactId>/ and its classes.jar + libs/*.jar into target/classes
#     (on javac's classpath and surefire's); test-only AARs' jars go into target/test-classes;
#  2. builds the packaged event database(s) target/assets/databases/<name>.sqlite from
#     the SQL files in src/main/sql/<name>/ with sqlite3, beside a copy of src/main/assets;
#  3. compiles src/main/res + every main AAR's res/ and the assets with aapt into target/resources.ap_ and
#     writes R.java for com.selbero.azimov and for every library package into target/generated-sources/r.
set -euo pipefail
basedir=$1; target=$2; framework=${3:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip sqlite3; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install aapt android-framework-res unzip sqlite3" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

extract_jars() {  # $1 = unpacked AAR dir, $2 = class output dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$j" ] || continue
    if unzip -Z1 "$j" | grep -q '^META-INF/'; then   # drop jar manifests (unzip warns if nothing matches -x)
      unzip -q -o "$j" -d "$2" -x 'META-INF/*'
    else
      unzip -q -o "$j" -d "$2"
    fi
  done
  return 0
}

rm -rf "$target/aars" "$target/aars-test"
mkdir -p "$target/classes" "$target/test-classes" "$target/aars" "$target/aars-test"
for f in "$target"/aar-files/main/*.aar; do
  d="$target/aars/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  extract_jars "$d" "$target/classes"
done
for f in "$target"/aar-files/test/*.aar; do
  [ -f "$target/aar-files/main/$(basename "$f")" ] && continue
  d="$target/aars-test/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  extract_jars "$d" "$target/test-classes"
done

# assets: src/main/assets plus the event databases made from readable SQL
rm -rf "$target/assets"; mkdir -p "$target/assets/databases"
[ -d "$basedir/src/main/assets" ] && cp -r "$basedir/src/main/assets/." "$target/assets/"
for s in "$basedir"/src/main/sql/*/; do   # src/main/sql/<pid>/*.sql, in name order -> databases/<pid>.sqlite
  [ -d "$s" ] || continue
  db="$target/assets/databases/$(basename "$s").sqlite"
  rm -f "$db"; cat "$s"*.sql | sqlite3 "$db"
done

res_args=(-S "$basedir/src/main/res")   # first -S wins on conflicts: the app overrides libraries
pkgs=()
for d in "$target"/aars/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # every library's code uses its own <package>.R, so aapt must write one R.java per library package
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res_args[@]}" \
  -A "$target/assets" \
  --custom-package com.selbero.azimov \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
# the committed com.calbevex.animeexpo.Manifest stays the one that compiles
find "$target/generated-sources/r" -name Manifest.java -delete
echo "aapt: $(( ${#res_args[@]} / 2 )) res dirs, R.java for com.selbero.azimov + ${#pkgs[@]} library packages -> $target/resources.ap_"
