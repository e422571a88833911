#!/bin/bash
# Builds the C stand-ins for the native libraries whose source is not in the project
# (libstccore, libstccam, libstcagentd) into the directory given as $1.
# libstccam links against libstccore, so both share one transfer queue.
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$OUT"
CC="gcc -O2 -Wall -D_FILE_OFFSET_BITS=64 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
$CC -o "$OUT/libstccore.so" "$SRC/stccore.c" -lpthread
$CC -o "$OUT/libstccam.so" "$SRC/stccam.c" -L"$OUT" -lstccore -Wl,-rpath,'$ORIGIN' -lpthread
$CC -o "$OUT/libstcagentd.so" "$SRC/stcagentd.c" -lpthread
