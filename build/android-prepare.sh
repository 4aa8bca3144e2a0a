#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR dependencies that Maven copied to target/aars,
# puts their classes on the class paths, makes R and the resource APK with aapt, writes the
# Robolectric test config, and makes the TLS key store of the service stand-in (stubs/service).
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

res=() pkgs=()
for aar in $T/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    dest=$T/test-classes
    [ -e "$T/aars/main/$name.aar" ] && dest=$T/classes
    if [ ! -e "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && { unzip -qqo "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; }
        done
        touch "$dir/.done"
    fi
    if [ "$dest" = "$T/classes" ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
# The first commit holds com.torbevan.torbevan.Manifest itself.
rm -f $T/generated-sources/r/com/torbevan/torbevan/Manifest.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.torbevan.torbevan
PROPS

tls=$T/stub-tls
if [ ! -e $tls/truststore.p12 ]; then
    mkdir -p $tls
    san=ip:127.0.0.1
    while read -r ip host; do san="$san,dns:$host"; done < stubs/hosts
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=service.example" \
        -ext "SAN=$san" -keystore $tls/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias stub -keystore $tls/server.p12 -storepass changeit -file $tls/server.crt
    keytool -importcert -noprompt -alias stub -file $tls/server.crt -keystore $tls/truststore.p12 \
        -storetype PKCS12 -storepass changeit
fi
