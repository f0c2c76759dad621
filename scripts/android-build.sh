#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that pom.xml fetched into target/aar,
# puts their classes on the class path (main AARs into target/classes, test AARs into
# target/test-classes), and links the app's resources with theirs using Debian's aapt. That writes
# every library's R.java and target/app.ap_, the resource table Robolectric loads. The app's own
# R.java is hand-written; the build fails if aapt's ids differ from it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res_args=() packages=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      # META-INF comes along: Kotlin finds top-level functions through its *.kotlin_module files.
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
      # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"

# The app's R.java keeps its ids: compare it with aapt's copy, then drop aapt's copy.
app_r=$T/generated-sources/r/com/ixtavel/pianostars/R.java
ids() { awk '/class [a-z_]+ *\{/ {c=$0; sub(/.*class /,"",c); sub(/ .*/,"",c)}
  /int [A-Za-z_]+ *= *0x/ {l=$0; sub(/.*int /,"",l); gsub(/[ ;]/,"",l); print c "." l}' "$1" | sort; }
missing=$(comm -23 <(ids src/main/java/com/ixtavel/pianostars/R.java) <(ids "$app_r"))
[ -z "$missing" ] || { echo "resource ids differ from R.java: $missing" >&2; exit 1; }
rm "$app_r"

# ColorStateListInflaterCompat reads the android:lStar index, which went with the attribute above.
sed -i 's/public static final int ColorStateListItem_lStar *= *\([0-9]*\);/&\n    public static final int ColorStateListItem_android_lStar=\1;/' \
  "$T/generated-sources/r/androidx/core/R.java"
