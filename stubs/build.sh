#!/bin/sh
# Builds the stand-ins for the machine the build runs on (x86 or Arm), called by the pom:
# the native host (libdm.so), the load page's native side (libdmload.so), the pack generator
# (libdmgen_py.so, an executable as on Android), and the merged assets folder that aapt packs:
# src/main/assets plus the generator's assets under dmgen/ (zips made here, not committed) and the
# load page's placeholder music. Also a self-signed certificate for the names in stubs/hosts, which
# the stand-in server serves with TLS and the tests' JVM trusts (made here, not committed).
# Arguments: JAVA_HOME, native output dir, assets output dir, certificate output dir.
set -e
jdk=$1 native=$2 assets=$3 tls=$4
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$native"
jni="-shared -fPIC -O2 -I$jdk/include -I$jdk/include/linux"
gcc $jni -o "$native/libdm.so" "$here/native/dm.c"
gcc $jni -o "$native/libdmload.so" "$here/native/dmload.c"
gcc -O2 -o "$native/libdmgen_py.so" "$here/native/dmgen_py.c"

rm -rf "$assets"
mkdir -p "$assets/dmgen"
cp -R "$here/../src/main/assets/." "$assets/"
cp -R "$here/dmgen/queries" "$here/dmgen/runtime.txt" "$assets/dmgen/"
# Stand-in assets (stubs/assets, e.g. the notices that showThirdPartyNotices reads).
cp -R "$here/assets/." "$assets/"
# The generator's sources and its (empty) runtime as the app unpacks them.
(cd "$here/dmgen/src" && python3 -m zipfile -c "$assets/dmgen/src.zip" dm)
(cd "$here/dmgen/runtime" && python3 -m zipfile -c "$assets/dmgen/runtime.zip" .)
sha256sum "$assets/dmgen/src.zip" | cut -d' ' -f1 > "$assets/dmgen/src.sha256"
# The load page's placeholder music (the name dmload.c's nativeMusicName gives): one second of a
# quiet 440 Hz tone, 8 kHz mono 16-bit WAV (aapt stores .wav uncompressed, so openFd can read it).
python3 - "$assets/loadpage_music.wav" <<'PY'
import math, struct, sys, wave
with wave.open(sys.argv[1], "wb") as w:
    w.setnchannels(1); w.setsampwidth(2); w.setframerate(8000)
    w.writeframes(b"".join(struct.pack("<h", round(2000 * math.sin(2 * math.pi * 440 * i / 8000)))
                           for i in range(8000)))
PY

rm -rf "$tls"
mkdir -p "$tls"
names=$(sed -n 's/^127\.0\.0\.1 //p' "$here/hosts" | sed 's/ /,dns:/g')
"$jdk/bin/keytool" -genkeypair -keystore "$tls/server.p12" -storepass standin -alias standin \
  -keyalg EC -groupname secp256r1 -validity 30 -dname CN=standin -ext "SAN=dns:$names" 2>/dev/null
"$jdk/bin/keytool" -exportcert -keystore "$tls/server.p12" -storepass standin -alias standin \
  -file "$tls/standin.crt" 2>/dev/null
"$jdk/bin/keytool" -importcert -noprompt -keystore "$tls/trust.p12" -storepass standin \
  -alias standin -file "$tls/standin.crt" 2>/dev/null
