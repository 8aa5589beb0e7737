#!/bin/bash
# Builds each stubs/native/<lib>.c (a .cpp with g++) into target/native/lib<lib>.so (JNI stand-ins
# for the native libraries the plugins and utils load; see README). Extra link flags for a library
# go in a first line of the form "// LIBS: -l...".
set -e
J=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p target/native
for c in stubs/native/*.c stubs/native/*.cpp; do
  [ -e "$c" ] || continue
  n=$(basename "${c%.*}"); o=target/native/lib$n.so
  stale=0; for d in "$c" stubs/native/*.h; do [ "$d" -nt "$o" ] && stale=1; done
  [ $stale = 0 ] && continue
  libs=$(sed -n '1s#^// LIBS: ##p' "$c")
  cc=gcc; [ "${c##*.}" = cpp ] && cc=g++
  $cc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o "$o" "$c" $libs
done
