#!/usr/bin/env bash
# Unpacks the AAR dependencies and makes R classes and target/resources.ap_ with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; x=$t/aar-x
rm -rf "$x" "$t/generated-sources/r"; mkdir -p "$x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res); pkgs=()
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$x/$n
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$n" != support-compat ]; then
    rm -rf "$d"/res/*-v31 "$d"/res/*-v33
    sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" != androidx.cardview ] && pkgs+=("$p")
  fi
done
rm -rf "$t/classes/META-INF"
for a in "$t"/aar-test/*.aar; do unzip -p "$a" classes.jar > "$x/test.jar"; unzip -qo "$x/test.jar" -d "$t/test-classes"; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
