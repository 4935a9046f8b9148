#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, and compiles the app's resources with every AAR's res/
# through Debian's aapt, which also makes com.norroza.R and the R classes of the AAR packages.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES=()
PACKAGES=()
for scope in main test; do
	out=$T/classes; [ $scope = test ] && out=$T/test-classes
	mkdir -p $out
	for aar in $T/aar/$scope/*.aar; do
		[ -e "$aar" ] || continue
		[ $scope = test ] && [ -e $T/aar/main/$(basename $aar) ] && continue
		d=$T/aar/x/$(basename $aar .aar)
		if [ ! -d $d ]; then
			mkdir -p $d && unzip -qo $aar -d $d
			for j in $d/classes.jar $d/libs/*.jar; do
				[ -f "$j" ] && unzip -qo "$j" -d $d/classes
			done
			rm -rf $d/classes/META-INF
		fi
		[ -d $d/classes ] && cp -r $d/classes/. $out/
		[ $scope = main ] || continue
		[ -d $d/res ] && RES+=(-S $d/res)
		if [ -s $d/R.txt ]; then
			p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
			[[ " ${PACKAGES[*]} " == *" $p "* ]] || PACKAGES+=($p)
		fi
	done
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
	-I $FRAMEWORK -J $T/generated-sources/aapt -F $T/norroza.ap_ --extra-packages $(IFS=:; echo "${PACKAGES[*]}")
# The source tree keeps its own com.norroza.Manifest.
rm -f $T/generated-sources/aapt/com/norroza/Manifest.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/norroza.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norroza
EOF
