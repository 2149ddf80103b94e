#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put under target/aar
# onto the class paths, then has aapt build R (for the app and each AAR with resources) and the
# resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/android
rm -rf $t/aar-unpacked

res=()
pkgs=()
for aar in $(find $t/aar -name '*.aar' 2>/dev/null | sort); do
	scope=$(basename "$(dirname "$aar")")
	dest=$t/aar-unpacked/$scope/$(basename "$aar" .aar)
	mkdir -p "$dest"
	unzip -qo "$aar" -d "$dest"
	classes=$t/classes
	[ "$scope" = test ] && classes=$t/test-classes
	for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
		[ -f "$jar" ] || continue
		n=$(unzip -Z1 "$jar" | grep -vc '^META-INF/' || true)
		[ "$n" -gt 0 ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$classes"
	done
	if [ "$scope" != test ] && [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then
		res+=(-S "$dest/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)")
	fi
done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then
	extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk \
	--custom-package com.cydavel.animeradio.base \
	-J $t/generated-sources/r -F $t/android/resources.ap_ \
	-S src/main/res "${res[@]}" -A src/main/assets "${extra[@]}"
