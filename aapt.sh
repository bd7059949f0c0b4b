#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars and
# target/test-aars, puts their classes on the class path, and makes R and the resource package
# with aapt from src/main/res and each AAR's res/.
set -euo pipefail
t=target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for f in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    d="$t/aar/$(basename "$f" .aar)"
    [ -d "$d" ] && continue # in both: the runtime copy came first
    unzip -qo "$f" -d "$d"
    out="$t/classes"
    case "$f" in "$t"/test-aars/*) out="$t/test-classes" ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ "$out" = "$t/classes" ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$extra"
