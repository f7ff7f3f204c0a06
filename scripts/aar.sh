#!/bin/sh
# Unzips each AAR copied to $1/dependency into $1/aar/<artifactId>/ and merges the classes of every
# AAR and plain jar into $1/aar/classes.jar (the app's one system-scope dependency).
set -e
cd "$1"
rm -rf aar && mkdir -p aar/all
for f in dependency/*.aar dependency/*.jar; do
  a=$(basename "${f%.*}")
  case $f in *.aar) unzip -qo "$f" -d "aar/$a"; set -- "aar/$a/classes.jar" aar/$a/libs/*.jar ;; *) set -- "$f" ;; esac
  for j; do if [ -f "$j" ]; then unzip -qo "$j" -d aar/all; fi; done
done
cd aar/all && rm -rf META-INF/MANIFEST.MF META-INF/versions module-info.class
jar cfM ../classes.jar . && cd .. && rm -rf all
