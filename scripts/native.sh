#!/usr/bin/env bash
# Build step run by Maven (process-classes): builds each JNI library from src/main/c/<name>/*.c with gcc
# for this machine into target/native/lib<name>.so (found through java.library.path in runs and tests).
set -euo pipefail
base=$1
javahome=$2
out="$base/target/native"
mkdir -p "$out"
for dir in "$base"/src/main/c/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  gcc -shared -fPIC -O2 -Wall -I"$javahome/include" -I"$javahome/include/linux" \
    -o "$out/lib$name.so" "$dir"*.c
done
