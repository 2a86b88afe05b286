#!/usr/bin/env bash
# Build step that pom.xml runs in generate-sources: unpacks the AARs that Maven copied to
# target/aar, makes R with aapt, writes Robolectric's test config and the stand-in server's key store.
set -euo pipefail
target=$1
keystore=$2
res_args=()
packages=()
unpack() { # $1: AAR; $2: where its classes go
    local dir="$target/aar/unpacked/$(basename "$1" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    rm -rf "$2/META-INF"
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
# The test AARs' classes only: their resources and packages play no part in R
for aar in "$target"/aar/test/*.aar; do unpack "$aar" "$target/test-classes"; done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=in.blogspot.pricedropinfo.pricedrop
CONFIG

if [ ! -f "$keystore" ]; then
    mkdir -p "$(dirname "$keystore")"
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=affiliate-api.flipkart.net \
        -ext SAN=dns:affiliate-api.flipkart.net,dns:webservices.amazon.in,dns:webservices.amazon.com,dns:images.stub.test \
        -storetype PKCS12 -storepass changeit -keypass changeit -keystore "$keystore"
fi
