#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs were copied to target/aar-main and
# target/aar-all. It puts each AAR's classes on the class path (target/classes, or
# target/test-classes for test-only AARs), links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_, writes the libraries' R classes to
# target/generated-sources/aapt and points Robolectric at the result. It also makes the config
# server stand-in's TLS key and the trust store that the JVM is given.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
rm -rf $t/aar-unpacked $t/generated-sources/aapt
mkdir -p $t/aar-unpacked $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res_args=(-S src/main/res)
packages=()
for aar in $t/aar-all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-unpacked/$name
    unzip -qo "$aar" -d "$dir"
    if [ ! -f "$t/aar-main/$name.aar" ]; then
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/test-classes
        continue
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$dir/res" ] || continue
    # Resources that need platform attributes newer than framework-res.apk (Android 10).
    rm -rf "$dir/res/values-v31"
    for f in "$dir"/res/values*/*.xml; do
        [ -f "$f" ] || continue
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' "$f"
        # aapt keeps only the first file of a name across -S folders.
        mv "$f" "$(dirname "$f")/$(basename "$f" .xml)_${name//[^a-zA-Z0-9]/_}.xml"
    done
    res_args+=(-S "$dir/res")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -F $t/resources.ap_ -J $t/generated-sources/aapt \
    --custom-package "${packages[0]}" --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$t/resources.ap_
PROPS

# The config server stand-in's self-signed certificate, for the names that ServerEndpoint probes.
tls=$t/stub-tls
if [ ! -f $tls/truststore.p12 ]; then
    mkdir -p $tls
    keytool="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
    names=dns:localhost,dns:server.example
    for i in 1 2 3 4 5; do names=$names,dns:server$i.example; done
    "$keytool" -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
        -ext "SAN=$names" -keystore $tls/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    "$keytool" -exportcert -alias server -keystore $tls/server.p12 -storepass changeit -file $tls/server.crt
    "$keytool" -importcert -noprompt -alias server -file $tls/server.crt -keystore $tls/truststore.p12 \
        -storetype PKCS12 -storepass changeit
fi
