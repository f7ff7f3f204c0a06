#!/bin/sh
# Runs Debian's aapt v1 over src/main/res and each AAR's res (fixed on a copy first), giving R.java for
# the app's packages, $out/R.txt, $out/resources.ap_ (read by Robolectric) and a trimmed R.java for each
# AAR package: only the symbols of its R.txt, with the app's ids.
# Usage: aapt.sh <project root> <build dir> <unzipped AARs dir>
set -e
root=$1 out=$2 aars=$3
fix=$out/aar-res gen=$out/generated-sources/r
rm -rf "$fix" "$gen" && mkdir -p "$fix/R" "$gen"
set --
for d in "$aars"/*/; do
  a=$(basename "$d") pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && cat "$d/R.txt" >> "$fix/R/$pkg"
  [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] || continue
  # aapt v1 can't take these: API 30+ folders, <id>, format on android: attrs, "@id/" of new ids, % dimens.
  cp -r "$d/res" "$fix/$a" && rm -rf "$fix/$a"/*-v[3-9][0-9]
  find "$fix/$a" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e '/<attr [^>]*name="android:/s| format="[^"]*"||' \
    -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} +
  find "$fix/$a" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  set -- "$@" -S "$fix/$a"
done
assets=; [ -d "$root/src/main/assets" ] && assets="-A $root/src/main/assets"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "$@" $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.obnerex.community:com.obnerex.community.library:com.salesforce.androidsdk \
  --output-text-symbols "$out" -J "$gen" -F "$out/resources.ap_"
for f in "$fix"/R/*; do
  pkg=$(basename "$f") dir=$gen/$(echo "$pkg" | tr . /) && mkdir -p "$dir"
  awk -v pkg="$pkg" 'NR == FNR { app[$2 " " $3] = $0; next }
    ($2 " " $3) in app && !seen[$2 " " $3]++ { n = split(app[$2 " " $3], w, " "); v = w[4]; for (i = 5; i <= n; i++) v = v " " w[i]
      body[$2] = body[$2] "    public static final " w[1] " " $3 " = " v ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]; print "}" }' "$out/R.txt" "$f" > "$dir/R.java"
done
