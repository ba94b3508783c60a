#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for; pom.xml runs them.
#   main: unpacks each main AAR's classes into target/classes and packages the app's resources with
#         the AARs' own into target/resources.ap_ (Debian's aapt), writing the libraries' R classes.
#   test: unpacks each test AAR's classes into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/target"

unpack() { # $1: AAR, $2: extracted folder, $3: class folder
  rm -rf "$2" && mkdir -p "$2" && unzip -qo "$1" -d "$2"
  for jar in "$2"/classes.jar "$2"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$3"
  done
  return 0
}

if [ "$1" = test ]; then
  mkdir -p test-classes
  for aar in aar/test/*.aar; do unpack "$aar" "aar-x/test/$(basename "$aar" .aar)" test-classes; done
  exit 0
fi

mkdir -p classes
rm -rf generated-sources/aapt && mkdir -p generated-sources/aapt
res=() packages=()
for aar in aar/main/*.aar; do
  dir="aar-x/main/$(basename "$aar" .aar)"
  unpack "$aar" "$dir" classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 wants <item type="id"> for ids and does not know android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"/<item type="id" name="\1"/g' \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f --auto-add-overlay --no-version-vectors \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -m -J generated-sources/aapt -F resources.ap_
# The app's own R is the committed src/main/java/com/example/R.java.
rm -f generated-sources/aapt/com/example/R.java
