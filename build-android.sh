#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AndroidX AARs copied into target/aar, puts their
# classes on Maven's class paths, links the resources with Debian's aapt (the libraries' R classes and the
# resource apk that Robolectric reads), and makes the QR stand-in's certificate and hosts file.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target A=$PWD/target/aar
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$A/gen"
res=(-S src/main/res) pkgs=()
for f in "$A"/main/*.aar "$A"/test/*.aar; do
  d=${f%.aar} out=$T/classes
  rm -rf "$d" && unzip -q "$f" -d "$d"
  case $f in */test/*) out=$T/test-classes ;; *)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    if [ -d "$d/res" ]; then
      # Debian's aapt knows neither <id name=…/> nor android:lStar (API 31, never read by Compose)
      find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#; /android:lStar/d' {} +
      res+=(-S "$d/res")
    fi ;;
  esac
  [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M src/main/AndroidManifest.xml \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$A/gen" -F "$A/res.apk"
rm "$A/gen/com/beldevan/R.java" # src/main/java/com/beldevan/R.java keeps its own ids (res/values/public.xml)
javac -nowarn -d "$T/classes" $(find "$A/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.beldevan\n' \
  "$PWD/src/main/AndroidManifest.xml" "$A/res.apk" > "$T/test-classes/com/android/tools/test_config.properties"
echo "127.0.0.1 api.qrserver.com localhost" > "$A/hosts"
[ -f "$A/qr.p12" ] || keytool -genkeypair -keystore "$A/qr.p12" -storetype PKCS12 -storepass changeit -alias qr \
  -keyalg RSA -validity 3650 -dname CN=api.qrserver.com -ext SAN=dns:api.qrserver.com
