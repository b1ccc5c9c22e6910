#!/usr/bin/env bash
# Build steps Maven has no plugin for here: unpack the AARs, compile the AIDL files, make R with
# Debian's aapt, build the JNI library and the native stand-in, and lay out the assets.
# Called by Maven (pom.xml) in generate-sources with the project and build folders.
set -euo pipefail
base=$1; target=$2
cd "$base"
case "$(uname -m)" in
  x86_64) abi=x86_64 ;; aarch64|arm64) abi=arm64-v8a ;; armv7*|armv8l) abi=armeabi-v7a ;; *) abi=x86 ;;
esac

# AARs: classes into the class paths, res and packages for aapt.
res_args=(); packages=com.jalradex.netlib
for dir in aar aar-test; do
  [ -d "$target/$dir" ] || continue
  out=$target/classes; [ $dir = aar-test ] && out=$target/test-classes
  mkdir -p "$out"
  for a in "$target/$dir"/*.aar; do
    x=${a%.aar}; rm -rf "$x"; mkdir -p "$x"; unzip -qo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/*'; done
    [ -f "$x/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
    # AndroidX resources clash with the support library's, so only their packages are kept.
    case "$(basename "$x")" in androidx.*) continue ;; esac
    [ -d "$x/res" ] && res_args+=(-S "$x/res")
  done
done

# AIDL
mkdir -p "$target/generated-sources/aidl"
for f in src/main/aidl/com/green/marmot/*.aidl; do
  aidl -Isrc/main/aidl -o"$target/generated-sources/aidl" "$f"
done

# Assets: the project's own, plus ss-local (Debian's shadowsocks-libev) and the tun2socks
# stand-in for this machine's ABI.
rm -rf "$target/assets"; mkdir -p "$target/assets/$abi"
cp -r src/main/assets/. "$target/assets/"
cp "$(command -v ss-local)" "$target/assets/$abi/ss-local"
gcc -O2 -o "$target/assets/$abi/tun2socks" stubs/native/tun2socks.c

# R and the packaged resources for Robolectric.
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"

# JNI library "system".
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libsystem.so" src/main/c/system.c
