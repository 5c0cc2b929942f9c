#!/usr/bin/env bash
# Run by Maven in process-resources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar: their classes go onto the class path (target/classes), and aapt compiles their res/ with
# the app's into R classes (compiled here, before Kotlin) and the resources apk that Robolectric reads.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
res=() pkgs=()
for aar in aar/*.aar; do
  d=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name="..."/> in values files.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S "$d/res")
done
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.valnolio.app.res \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
