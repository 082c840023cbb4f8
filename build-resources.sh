#!/bin/bash
# Unpacks the AARs that copy-dependencies put in target/aars, their classes into target/classes,
# and runs aapt over the app's resources and theirs: R sources and target/resources.ap_.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
	d=$t/aar/$(basename "$aar" .aar)
	rm -rf "$d"
	mkdir -p "$d"
	unzip -q -o "$aar" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
	-J $t/generated-sources/r -F $t/resources.ap_
