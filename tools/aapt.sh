#!/usr/bin/env bash
# Called by the Maven build from target/: unpacks the AARs' classes onto the class paths, then runs
# Debian's aapt over the app's and the AARs' resources, giving R sources and the resource apk.
# Arguments: project base dir, framework-res.apk.
set -e
base=$1
unpack() {
    mkdir -p "$2"
    for a in "$1"/*.aar; do
        [ -f "$a" ] || continue
        d=aar/$(basename "$a" .aar)
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
    done
}
unpack aars classes
unpack test-aars test-classes
res=() pkgs=
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    if [ ! -d "$d/res" ] || [ ! -s "$d/R.txt" ]; then continue; fi
    res+=(-S "$d/res")
    pkgs=$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I "$2" --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
