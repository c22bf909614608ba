#!/usr/bin/env bash
# Android build step for Maven (adapted from ../shared/recipe: stable ids added) (run by exec-maven-plugin in generate-sources).
#   android-res.sh BASEDIR BUILDDIR ANDROID_ALL_JAR
# Needs Debian's `aapt` (gives /usr/bin/aapt2) and `android-framework-res`, plus unzip, perl, javap.
# Inputs: src/main/AndroidManifest.xml, src/main/res, src/main/assets (optional).
# Reads target/aar-main.txt / target/aar-test.txt (written by dependency:build-classpath) and
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test AARs: target/test-classes)
#  2. compiles the AARs' res/ and src/main/res with aapt2 and links them into one resources apk
#     against framework-res.apk (API 29) + a stub of the public API 30..35 framework symbols
#  3. writes R.java for mong.moptt (all symbols) and for every AAR package that has an R.txt,
#     with the final ids, and Robolectric's com/android/tools/test_config.properties
set -euo pipefail
BASE=$(cd "$1" && pwd); OUT=$(cd "$2" && pwd); ANDROID_ALL=$3
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
A=$OUT/aapt                      # work dir
GEN=$OUT/generated-sources/aapt  # R.java (added as source root by build-helper)

command -v "$AAPT2" >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: needs aapt2 and $FW: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# ---- up to date? (inputs: pom, manifest, res/, this script, the AAR lists) ----
if [ -f "$A/stamp" ] && [ -z "$(find "$BASE/pom.xml" "$MANIFEST" "$0" "$BASE/build/stable-ids" "$OUT/aar-main.txt" "$OUT/aar-test.txt" \
      $(for d in "$RES" "$BASE/src/main/assets"; do [ -d "$d" ] && echo "$d"; done) -newer "$A/stamp" 2>/dev/null | head -1)" ] \
   && [ -d "$OUT/classes/androidx" ]; then
  echo "android-res.sh: up to date"; exit 0
fi
rm -rf "$A" "$GEN"; mkdir -p "$A/libs" "$A/flat" "$GEN" "$OUT/classes" "$OUT/test-classes"

# ---- 1. AAR classes ----
explode() { # $1 = list file (path separated by ':'), $2 = classes dir, $3 = also take res (1/0)
  local list=$1 dest=$2 withres=$3 aar name d j
  [ -s "$list" ] || return 0
  { tr ':' '\n' < "$list"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar); d=$A/libs/$name
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt 2>/dev/null || [ $? -eq 11 ]
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$dest" || [ $? -eq 1 ]; }; done
    if [ "$withres" = 1 ]; then echo "$name" >> "$A/main-order.txt"; fi
  done
}
explode "$OUT/aar-main.txt" "$OUT/classes" 1
explode "$OUT/aar-test.txt" "$OUT/test-classes" 0

# ---- 2a. stub for framework symbols newer than Debian's framework-res (API 29) ----
# public ids are stable across API levels: take every android.R field of android-all that
# framework-res.apk does not declare PUBLIC, and declare it with <public id=...> in a package "android".
STUB=$OUT/android-stub/android-stub.apk
if [ ! -f "$STUB" ] || [ "$ANDROID_ALL" -nt "$STUB" ]; then
  S=$OUT/android-stub; rm -rf "$S"; mkdir -p "$S/res/values"
  "$AAPT2" dump resources "$FW" | awk '$NF=="PUBLIC"{n=$3; gsub(/\./,"_",n); print n}' | sort -u > "$S/fw.txt"
  javap -constants -classpath "$ANDROID_ALL" $(for t in anim animator array attr bool color dimen drawable fraction id \
      integer interpolator layout menu mipmap plurals raw string style transition xml; do echo "android.R\$$t"; done) \
    | perl -ne '$t=$1 if /class android\.R\$(\w+)/; printf("%s/%s 0x%08x\n",$t,$1,$2) if /int (\w+) = (\d+);/' > "$S/all.txt"
  perl -e '
    open F, $ARGV[0] or die; my %have = map { chomp; ($_ => 1) } <F>;
    my %def = (attr=>q(<attr name="%s"/>), color=>q(<color name="%s">#00000000</color>),
      dimen=>q(<dimen name="%s">0dp</dimen>), string=>q(<string name="%s"></string>), id=>q(<item type="id" name="%s"/>),
      bool=>q(<bool name="%s">false</bool>), integer=>q(<integer name="%s">0</integer>), array=>q(<array name="%s"/>),
      drawable=>q(<drawable name="%s">#00000000</drawable>), style=>q(<style name="%s" parent=""/>));
    print qq(<?xml version="1.0" encoding="utf-8"?>\n<resources>\n);
    open G, $ARGV[1] or die;
    while (<G>) { my ($tn, $id) = split; next if $have{$tn}; my ($t, $n) = split m{/}, $tn;
      next unless $def{$t}; $n =~ s/_/./g if $t eq "style";
      printf qq(  <public type="%s" name="%s" id="%s"/>\n  $def{$t}\n), $t, $n, $id, $n; }
    print "</resources>\n";' "$S/fw.txt" "$S/all.txt" > "$S/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$S/AndroidManifest.xml"
  "$AAPT2" compile --dir "$S/res" -o "$S/stub.zip"
  "$AAPT2" link --manifest "$S/AndroidManifest.xml" -o "$STUB" "$S/stub.zip"   # package "android" gets id 0x01
fi

# ---- 2b. compile resources ----
# aapt2 from Android 10 does not know <macro> (material >= 1.8): inline them first.
expand_macros() {
  perl -e '
    my $res = shift; my %m;
    for my $f (glob "$res/values*/*.xml") {
      local $/; open my $h, "<", $f or die; my $s = <$h>; close $h; next unless $s =~ /<macro /;
      $m{$1} = $2 while $s =~ m{<macro name="([^"]+)">([^<]*)</macro>}g;
      $s =~ s{[ \t]*<macro name="[^"]+">[^<]*</macro>\r?\n?}{}g;
      open $h, ">", $f or die; print $h $s; close $h; }
    exit 0 unless %m;
    for my $f (glob "$res/*/*.xml") {
      local $/; open my $h, "<", $f or die; my $s = <$h>; close $h;
      if ($s =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : die "unknown macro $1 in $f\n"}ge) {
        open $h, ">", $f or die; print $h $s; close $h; } }' "$1"
}
OVERLAYS=()
# build-classpath order is nearest-first; link the farthest first so nearer AARs (and the app) win
for name in $(tac "$A/main-order.txt" 2>/dev/null); do
  d=$A/libs/$name
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  expand_macros "$d/res"
  "$AAPT2" compile --dir "$d/res" -o "$A/flat/$name.zip"
  OVERLAYS+=(-R "$A/flat/$name.zip")
done
if [ -d "$RES" ]; then
  "$AAPT2" compile --dir "$RES" -o "$A/flat/app.zip"
  OVERLAYS+=(-R "$A/flat/app.zip")
fi

if [ -d "$BASE/src/main/assets" ]; then OVERLAYS+=(-A "$BASE/src/main/assets"); fi

# ---- 2c. link: resources apk + R.java (app package, all symbols) + R.txt ----
# numeric ids that the code writes keep their values: build/stable-ids/*.txt ("mong.moptt:layout/x = 0x7f0d00a2")
STABLE=()
if ls "$BASE"/build/stable-ids/*.txt >/dev/null 2>&1; then
  cat "$BASE"/build/stable-ids/*.txt | grep -v '^#' | grep . > "$A/stable-ids.txt"; STABLE=(--stable-ids "$A/stable-ids.txt")
fi
# the embedded ad SDK's code reads its resources as com.dalvovel.net.R (same ids as mong.moptt.R)
"$AAPT2" link -o "$A/resources.ap_" -I "$STUB" -I "$FW" --manifest "$MANIFEST" "${STABLE[@]}" \
  --java "$GEN" --extra-packages com.dalvovel.net --output-text-symbols "$A/R.txt" --auto-add-overlay "${OVERLAYS[@]}"

# ---- 3. R.java for each AAR package (its R.txt symbols, final ids), like the Android Gradle plugin ----
for d in "$A"/libs/*/; do
  [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(perl -ne 'if (/\bpackage="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
  perl -e '
    my ($final, $lib, $pkg, $gen) = @ARGV; my %v;
    open F, $final or die; while (<F>) { $v{"$2 $3"} = [$1, $4] if /^(int(?:\[\])?) (\w+) (\w+) (.*)$/ }
    my %by; open L, $lib or die;
    while (<L>) { next unless /^(?:int(?:\[\])?) (\w+) (\w+) /; my $f = $v{"$1 $2"} or next; push @{$by{$1}}, [$2, @$f] }
    exit 0 unless %by;
    (my $dir = "$gen/$pkg") =~ s{\.}{/}g; system("mkdir", "-p", $dir) == 0 or die;
    open J, ">", "$dir/R.java" or die;
    print J "package $pkg;\n\npublic final class R {\n  private R() {}\n";
    for my $t (sort keys %by) {
      print J "  public static final class $t {\n    private $t() {}\n";
      print J "    public static final $_->[1] $_->[0] = $_->[2];\n" for @{$by{$t}};
      print J "  }\n" }
    print J "}\n";' "$A/R.txt" "$d/R.txt" "$pkg" "$GEN"
done

# ---- Robolectric: where the manifest and the resources apk are ----
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$A/resources.ap_
android_custom_package=$(perl -ne 'if (/\bpackage="([^"]+)"/) { print $1; exit }' "$MANIFEST")
EOF
touch "$A/stamp"
echo "android-res.sh: $(ls "$A/flat" | wc -l) res sets linked, R.java in $GEN"
