#!/usr/bin/env bash
# Makes R.java (target/gen) and target/resources.ap_ from src/main/res and the unpacked AARs' res, with Debian's aapt.
set -euo pipefail
target=$1; framework=$2
cd "$(dirname "$0")/.."
args=(); pkgs=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ] && [ -d "$dir/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" --extra-packages "$extra" -A src/main/assets \
  -I "$framework" -F "$target/resources.ap_"
