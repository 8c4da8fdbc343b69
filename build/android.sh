#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar/main and target/aar/test, puts their classes on the class path, and makes R.java and
# target/resources.ap_ with aapt from the app's and the AARs' resources. $1: framework-res.apk.
set -euo pipefail
res=(-S src/main/res)
packages=()
unpack() { # $1: the AAR folder, $2: where its classes go
  for aar in target/aar/$1/*.aar; do
    dir=target/aar/$1/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ "$1" = main ]; then
      # The old support library's resources are androidx core's under other formats: androidx's stand.
      case $dir in */support-*) ;; *) [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res") ;; esac
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
}
mkdir -p target/classes target/test-classes target/generated-sources/r
unpack main target/classes
unpack test target/test-classes
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -I "$1" -m -J target/generated-sources/r -F target/resources.ap_
