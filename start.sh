#!/bin/sh
# Starts the stand-in server and the app under Robolectric; type commands (help lists them).
# A file of commands may be piped in: ./start.sh < commands.txt
# The stand-in server alone: ./start.sh server [PORT]
# BTV_BUILD=/some/dir builds into another folder than target.
set -e
cd "$(dirname "$0")"
B=${BTV_BUILD:-target}
mvn -B -q test-compile dependency:build-classpath -Dbuild.dir="$(realpath -m "$B")" \
  -Dmdep.outputFile="$(realpath -m "$B")/test-classpath.txt" -Dmdep.includeScope=test >&2
CP="$B/test-classes:$B/classes:$(cat "$B/test-classpath.txt")"
if [ "$1" = server ]; then
  exec java -cp "$CP" stubs.server.StandInServer ${2:-0}
fi
REPO=$(mvn -B -q help:evaluate -Dexpression=settings.localRepository -DforceStdout | sed 's/\x1b\[[0-9;]*m//g')
# --add-opens: native graphics reads image files (the splash, after restart) through java.io.FileDescriptor
exec java -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$REPO/org/robolectric/android-all/15-robolectric-14663667-2" \
  -cp "$CP" org.junit.runner.JUnitCore com.fenneren.btv.Start
