#!/bin/bash
# Called by Maven (pom.xml, generate-sources). Unpacks the AARs that maven-dependency-plugin copied
# to target/aar/<scope>, puts their classes on the class path (test-scope ones in test-classes),
# links src/main/res with theirs using Debian's aapt v1 into target/resources.ap_ (read by
# Robolectric) and compiles the libraries' R classes. The app's R is the committed R.java.
set -euo pipefail
t=target
rm -rf $t/aar-x $t/r
res=() paquetes=()
for aar in $t/aar/*/*.aar; do
  alcance=$(basename "$(dirname "$aar")")
  d=$t/aar-x/$alcance/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  clases=$t/classes; [ "$alcance" = test ] && clases=$t/test-classes
  [ -f "$d/classes.jar" ] && mkdir -p $clases && unzip -qo "$d/classes.jar" -d $clases
  [ "$alcance" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt v1 takes no <id name=".."/> in values: write them as <item type="id" .../>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]+)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  paquetes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -J $t/r -F $t/resources.ap_
rm $t/r/com/talritec/studio/R.java
javac --release 17 -nowarn -d $t/classes $(find $t/r -name R.java)
