#!/bin/sh
# Unpacks the androidx AARs (classes into target/classes, res/ kept) and links every resource with
# aapt in one call: R.java for the app, its two libraries and androidx, and the resource apk.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=""
PKGS=""
for a in $T/aars/*.aar; do
	d=$T/aar/$(basename "$a" .aar)
	rm -rf "$d"
	unzip -qo "$a" -d "$d"
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
	if [ -d "$d/res" ]; then
		# aapt v1 does not know the <id name="x"/> tag
		find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
		RES="$RES -S $d/res"
	fi
	if [ -s "$d/R.txt" ]; then
		PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
	fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
	-S src/main/res $RES -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
	-J $T/generated-sources/r -F $T/resources.ap_ \
	--extra-packages com.calladex.core:com.calladex.branded$PKGS
