#!/usr/bin/env bash
# Build helper, run by Maven in generate-resources. It puts the classes of the AARs that Maven
# gathered in target/aar on the class path, with R classes made from their R.txt; packages the
# manifest and res/ with Debian's aapt into target/app.apk, which Robolectric reads; and makes the
# key of the portal stand-in (stubs/Portal.kt).
set -euo pipefail
t=target
mkdir -p $t/classes $t/aar-r $t/test-classes/com/android/tools
id=$((0x7f200000)) # the libraries' ids lie above the app's
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$d" || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  mkdir -p "$t/aar-r/${pkg//.//}"
  id=$(awk -v pkg="$pkg" -v id="$id" -v out="$t/aar-r/${pkg//.//}/R.java" '
    BEGIN { print "package " pkg "; public final class R {" > out }
    $2 != type { if (type) print "}" > out; type = $2; print "public static final class " type " {" > out }
    { value = $4; for (i = 5; i <= NF; i++) value = value " " $i
      if ($1 == "int" && type != "styleable") value = sprintf("%d", id++)
      print "public static " $1 " " $3 " = " value ";" > out }
    END { if (type) print "}" > out; print "}" > out; printf "%d\n", id }' "$d/R.txt")
done
javac -nowarn -d $t/classes $(find $t/aar-r -name R.java)

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties

[ -f $t/portal.p12 ] || keytool -genkeypair -keystore $t/portal.p12 -storepass portal -alias portal \
  -keyalg RSA -dname CN=app.example -ext SAN=dns:app.example -validity 3650
