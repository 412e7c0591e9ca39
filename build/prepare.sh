#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs are copied to target/aar: unpacks their classes
# into target/classes, makes R.java and the resource APK (with the assets) with aapt, and builds
# the native map-matching stand-in stubs/native/rtps_wrapper.c for this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip exits 11 when a jar has no META-INF to leave out.
        [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$out/classes" || [ $? = 11 ]; }
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$out/generated-sources/r" "$out/native"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    stubs/native/rtps_wrapper.c -o "$out/native/libRTPS-Wrapper.so" -lm
