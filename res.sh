# Unpacks the AARs given, puts their classes in target/classes and links their res, but androidx's (it repeats the support library's), into target/app.apk with R classes.
set -e
mkdir -p target/aar target/r target/classes
n=0 res= pkgs=
for aar in "$@"; do
  n=$((n+1)); d=target/aar/$n; mkdir -p $d; (cd $d && jar xf "$aar")
  [ -f $d/classes.jar ] && (cd target/classes && jar xf ../aar/$n/classes.jar)
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  case "$aar" in */androidx/*) ;; *) [ -d $d/res ] && res="$res -S $d/res";; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:} -J target/r -F target/app.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
