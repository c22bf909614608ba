#!/usr/bin/env bash
# Puts into the local Maven repository what Maven can't take as published:
# FirebaseUI Auth 8.0.2's POM imports com.google.firebase:firebase-bom:28.2.0, which the registry
# doesn't serve, so Maven can't read its descriptor. The AAR itself is served: fetch it without its
# POM (dependency:get 2.10 takes the file when the descriptor cannot be read) and install it under the same coordinates with a generated POM (no dependencies; the pom
# declares what the app needs).
set -euo pipefail
REPO=$HOME/.m2/repository
D=$REPO/com/firebaseui/firebase-ui-auth/8.0.2
if [ -f "$D/firebase-ui-auth-8.0.2.aar" ] && ! grep -q "firebase-bom" "$D/firebase-ui-auth-8.0.2.pom" 2>/dev/null; then
  exit 0
fi
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:2.10:get -Dartifact=com.firebaseui:firebase-ui-auth:8.0.2:aar -Dtransitive=false >/dev/null 2>&1 || true
T=$(mktemp -d); cp "$D/firebase-ui-auth-8.0.2.aar" "$T/fui.aar"
mvn -B -q install:install-file -Dfile="$T/fui.aar" -DgroupId=com.firebaseui -DartifactId=firebase-ui-auth \
    -Dversion=8.0.2 -Dpackaging=aar -DgeneratePom=true
rm -rf "$T"
