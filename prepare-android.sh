#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Maven puts no AAR on a class path, so this unpacks each
# AAR that maven-dependency-plugin copied to target/aars, puts its classes into target/classes
# (merging META-INF/services files that share a name), and links the app's resources with every
# AAR's into target/resources.apk with Debian's aapt, writing R for the app and each AAR package.
set -euo pipefail
t=target
rm -rf $t/aar $t/r $t/classes/META-INF/services
mkdir -p $t/aar $t/r $t/classes/META-INF/services
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -q -o "$d/classes.jar" -x "META-INF/*" -d $t/classes
        for s in $(unzip -Z1 "$d/classes.jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
            { unzip -p "$d/classes.jar" "$s"; echo; } >> "$t/classes/$s"
        done
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
