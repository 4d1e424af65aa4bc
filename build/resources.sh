#!/usr/bin/env bash
# Unpacks each AAR, puts its classes on the class path and makes R and target/resources.ap_ with aapt.
set -euo pipefail
target=$(realpath -m "${1:-target}")
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/aars" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for file in "$target"/aar-files/*.aar; do
    name=$(basename "$file" .aar)
    [ "$file" -nt "$target/aars/$name" ] && rm -rf "$target/aars/$name" && unzip -qo "$file" -d "$target/aars/$name"
done
for aar in "$target"/aars/*/; do
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "${aar}res" ] && res+=(-S "${aar}res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
