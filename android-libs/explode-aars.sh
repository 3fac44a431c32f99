#!/bin/bash
# Unpacks the classes (classes.jar and libs/*.jar) of every AAR in $1 into the directory $2.
set -e
mkdir -p "$2"
for aar in "$1"/*.aar; do
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -x META-INF/MANIFEST.MF -d "$2" || true
    done
    rm -rf "$tmp"
done
