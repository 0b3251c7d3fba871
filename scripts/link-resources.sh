#!/usr/bin/env bash
# Puts the classes of each AAR that Maven resolved (target/aars.txt) on the class path, links the
# app's res with Capacitor's and the AARs' through Debian's aapt (R classes and target/cenas.apk,
# which Robolectric reads), and makes the stand-in server's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
# Capacitor comes from the npm registry, at the version package-lock.json names.
[ -d "$capacitor" ] || npm ci --silent
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in $(tr ':' ' ' < target/aars.txt); do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" > /dev/null 2>&1 || true
  unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # Only libraries whose classes read an R get one; androidx.viewpager keeps its R.java in
  # src/main/java.
  if [ "$package" != androidx.viewpager ] \
      && unzip -p "$dir/classes.jar" | grep -acF "${package//.//}/R\$" > /dev/null; then
    packages+=":$package"
  fi
done
# Debian's framework is API 29 and lacks android:lStar (API 31), which androidx.core names; and
# this aapt knows ids only in the <item type="id"> form.
sed -i '/lStar/d' "$out"/core-1*/res/values/values.xml
sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|' "$out"/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$capacitor/assets" \
  --extra-packages "$packages" -J target/generated-sources/r -F target/cenas.apk
if [ ! -f target/stub-server.p12 ]; then
  keytool -genkeypair -keystore target/stub-server.p12 -storepass changeit -alias server \
    -keyalg RSA -validity 3650 -dname CN=notes.example \
    -ext SAN=dns:notes.example,dns:sample-host.example,dns:localhost 2> /dev/null
fi
