#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar: puts their classes on
# the class paths, packages their res/ with the app's into target/res.ap_ for Robolectric, and
# writes the libraries' R classes. Maven itself puts no AAR on a class path.
set -euo pipefail
cd target
rm -rf aar-x generated-sources/r
mkdir -p aar-x generated-sources/r classes test-classes
res=(-S ../src/main/res)
packages=()
# material first, then appcompat: on a name clash the first -S wins.
for aar in $(printf '%s\n' aar/material-*.aar aar/appcompat-*.aar aar/*.aar | awk '!seen[$0]++'); do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs go on the test class path alone.
  case $dir in
    */monitor-* | */espresso-*) unzip -qo "$dir/classes.jar" -d test-classes; continue ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  [ -d "$dir/res" ] || continue
  # What Debian's aapt (API 29) cannot read: API 31 colours, <id>, a second format on android:
  # attrs, @id/ before its @+id/, and fractions given as <dimen>.
  rm -rf "$dir"/res/values-v31 "$dir"/res/color-v31
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#"@id/#"@+id/#g' \
    -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  res+=(-S "$dir/res")
  package=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.fragment.R is kept by hand in src/main/java.
  [ "$package" = androidx.fragment ] || packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay "${res[@]}" -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F res.ap_ -J generated-sources/r \
  --custom-package "${packages[0]}" --extra-packages "$extra"
