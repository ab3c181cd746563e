#!/usr/bin/env bash
# The Android part of the Maven build (process-resources): links src/main/res and the AARs' resources
# with Debian's aapt2 into target/android/resources.apk, with the ids of the two committed R classes
# pinned; puts the AARs' classes and their generated R classes in target/classes; and tells
# Robolectric where the apk and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/x" "$out/flat" "$out/r" "$out/lstar"
mkdir -p "$out/x" "$out/flat" "$out/r" "$out/lstar/res/values" target/classes target/test-classes/com/android/tools

# Stable ids from the committed R classes. A style's R name has _ where the resource has a dot; the
# attrs that show only inside a styleable array take their id from that array.
awk -v pkg=com.mellano.aizhilian '
    /static final class/ { type = $5 }
    type != "styleable" && /public static int / { name = $4; if (type == "style") gsub("_", ".", name)
        id = $6; sub(";", "", id); printf "%s:%s/%s = 0x%08x\n", pkg, type, name, id }
    type == "styleable" && /int\[\]/ { line = $0; sub(/.*\{/, "", line); sub(/\}.*/, "", line)
        gsub(" ", "", line); array[$4] = line }
    type == "styleable" && /public static int [A-Za-z]/ { index_of[$4] = $6 + 0 }
    END { for (entry in index_of) for (name in array) if (index(entry, name "_") == 1) {
            attr = substr(entry, length(name) + 2)
            if (attr ~ /^android_/ || attr ~ /_/) continue
            split(array[name], ids, ","); printf "%s:attr/%s = 0x%08x\n", pkg, attr, ids[index_of[entry] + 1] } }
' src/main/java/com/mellano/aizhilian/R.java src/main/java/androidx/fragment/R.java | sort -u > "$out/ids.txt"

# Debian's framework is API 29 and lacks android:lStar, which androidx.core names: a second
# "android" package declares just that attr, at its framework id.
cat > "$out/lstar/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
echo '<manifest package="android" />' > "$out/lstar/AndroidManifest.xml"
aapt2 compile --dir "$out/lstar/res" -o "$out/lstar/res.zip"
aapt2 link -o "$out/lstar/lstar.apk" --manifest "$out/lstar/AndroidManifest.xml" \
    -x "$out/lstar/res.zip"

overlays=()
packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$dir/res" -o "$out/flat/$package.zip"
        overlays+=(-R "$out/flat/$package.zip")
        packages+=("$package")
    fi
done
aapt2 compile --dir src/main/res -o "$out/flat/app.zip"
aapt2 link -o "$out/resources.apk" -I "$framework" -I "$out/lstar/lstar.apk" \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" -R "$out/flat/app.zip" \
    --stable-ids "$out/ids.txt" --java "$out/r" --non-final-ids \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The committed R classes stay; the libraries' R classes are compiled beside their classes.
rm "$out/r/com/mellano/aizhilian/R.java" "$out/r/androidx/fragment/R.java"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -d target/classes $(find "$out/r" -name R.java)

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.mellano.aizhilian
EOF
