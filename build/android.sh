#!/usr/bin/env bash
# Android half of the Maven build, run by maven-antrun-plugin in generate-sources:
# 1. Capacitor's Java sources and res from npm (@capacitor/android, version $1);
# 2. the AARs that maven-dependency-plugin copied: classes onto the class paths, res staged for aapt 1;
# 3. Debian's aapt: one .ap_ for Robolectric and every library's R (the app keeps its committed R.java,
#    and the build fails when aapt gives one of the app's own resources another id);
# 4. the update APK that stubs/MetadataServer.java serves, and Robolectric's test_config.properties.
set -euo pipefail
version="$1"
root="$PWD"
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk

capacitor="$target/capacitor"
if [ ! -f "$capacitor/package/capacitor/build.gradle" ]; then
    mkdir -p "$capacitor"
    (cd "$capacitor" && npm pack --silent "@capacitor/android@$version" >/dev/null \
        && tar xzf "capacitor-android-$version.tgz")
fi

# One folder per AAR; its classes go where javac and the tests look.
unpack() {  # unpack <copied AARs> <unpacked AARs> <classes folder>
    mkdir -p "$2" "$3"
    for aar in "$1"/*/*.aar; do
        name=$(basename "$aar" .aar)
        dest="$2/$name"
        if [ ! -f "$dest/AndroidManifest.xml" ]; then
            unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dest" || [ $? -eq 11 ]
            # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
            find "$dest/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} + 2>/dev/null || true
        fi
        for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
        done
    done
}
unpack "$target/aars/main" "$target/aar/main" "$target/classes"
unpack "$target/aars/test" "$target/aar/test" "$target/test-classes"

resources=(-S "$root/src/main/res" -S "$capacitor/package/capacitor/src/main/res")
packages="com.getcapacitor.android"
for dest in "$target"/aar/main/*; do
    [ -d "$dest/res" ] && resources+=(-S "$dest/res")
    if [ -s "$dest/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)"
    fi
done

generated="$target/aapt-gen"
rm -rf "$generated"
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I "$framework" -A "$root/src/main/assets" --extra-packages "$packages" \
    -J "$generated" -F "$target/app.ap_"

# Library R classes are compiled; the app's own R is the committed one.
sources="$target/generated-sources/r"
rm -rf "$sources"
mkdir -p "$sources"
(cd "$generated" && find . -name R.java ! -path './stream/evening/app/R.java' -exec cp --parents {} "$sources" \;)
# androidx.core's code still reads the android:lStar index that aapt 1 could not keep.
find "$sources" -name R.java -exec sed -i -E \
    's/^(\s*)public static( final)? int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \3;/' {} +

# Every resource that src/main/res defines keeps the id that the committed R.java gives it.
awk '/static final class|public static final class/ { type = $5 }
     /public static int/ { gsub(/[;=]/, " "); print type, $4, $5 }' \
    "$root/src/main/java/stream/evening/app/R.java" | while read -r type name id; do
    pattern=$(printf '%s' "$name" | sed 's/_/[._]/g')
    case "$type" in
        string|color|style) grep -rqE "<$type name=\"$pattern\"" "$root/src/main/res/values" || continue ;;
        id) grep -rqE "type=\"id\" name=\"$pattern\"" "$root/src/main/res/values" || continue ;;
        *) [ -n "$(find "$root/src/main/res/$type" -name "$name.*" 2>/dev/null)" ] || continue ;;
    esac
    hex=$(awk -v type="$type" -v name="$name" '
        /public static final class/ { current = $5 }
        current == type && $0 ~ ("int " name "=") { sub(/.*=/, ""); sub(/;.*/, ""); print }' \
        "$generated/stream/evening/app/R.java")
    actual=$(( ${hex:-0} ))
    if [ "$actual" != "$id" ]; then
        echo "aapt gave R.$type.$name the id $actual, the committed R.java says $id" >&2
        exit 1
    fi
done

# The newer release that the metadata service replacement serves: this app at versionCode 2.
mkdir -p "$target/update"
sed -e 's/android:versionCode="[0-9]*"/android:versionCode="2"/' \
    -e 's/android:versionName="[^"]*"/android:versionName="1.1.0"/' \
    "$root/src/main/AndroidManifest.xml" > "$target/update/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$target/update/AndroidManifest.xml" "${resources[@]}" \
    -I "$framework" -F "$target/update/evening-update.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=stream.evening.app
EOF
