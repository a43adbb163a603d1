#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars onto the
# class paths, makes resources.ap_ and every library's R class with Debian's aapt, makes this run's certificate
# for the stand-ins of stubs/, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/stubs"
res_args=() packages=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T"/aars/$kind/*/*.aar; do
    [ -e "$aar" ] || continue
    x=${aar%.aar}
    rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$out"
    done
    [ $kind = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    if [ -d "$x/res" ]; then
      # aapt v1 wants <item type="id">, and the API 29 framework has no android:lStar.
      find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/ android:lStar="[^"]*"//g' -e '/android:lStar/d' {} +
      res_args+=(-S "$x/res")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -F "$T/resources.ap_" -J "$T/generated-sources/r"
# The committed src/main/java/com/example/R.java stays; res/values/public.xml gives it the same ids.
rm -f "$T/generated-sources/r/com/example/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example
PROPS
# A new self-signed certificate each build for the host names in stubs/hosts; no key is committed.
rm -f "$T/stubs/server.p12" "$T/stubs/truststore.p12" "$T/stubs/server.crt"
san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' stubs/hosts)
keytool=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/bin/keytool
"$keytool" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 2 -dname CN=stubs -ext "san=$san" \
  -keystore "$T/stubs/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
"$keytool" -exportcert -alias stub -keystore "$T/stubs/server.p12" -storepass changeit -file "$T/stubs/server.crt" >/dev/null 2>&1
"$keytool" -importcert -noprompt -alias stub -file "$T/stubs/server.crt" -keystore "$T/stubs/truststore.p12" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
